package configuration

import java.io.File
import kotlinx.serialization.json.*

interface Config {

    class Base(file: File) : Config {

        private val mValues = Json.parseToJsonElement(file.readText()).jsonObject

        fun configValueString(key: String) = mValues.getValue(key).jsonPrimitive.content

        fun configValueLong(key: String) = mValues.getValue(key).jsonPrimitive.long
    }
}
