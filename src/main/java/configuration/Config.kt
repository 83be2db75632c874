/*
 * Parses a JSON object file once; getters throw when the key is missing or its value is not
 * primitive.
 */
package configuration

import java.io.File

import kotlinx.serialization.json.*

interface Config {

    class Base(file: File) {

        private val mValues = Json.parseToJsonElement(file.readText()).jsonObject

        fun configValueString(key: String) = mValues[key]!!.jsonPrimitive.content

        fun configValueLong(key: String) = mValues[key]!!.jsonPrimitive.long
    }
}
