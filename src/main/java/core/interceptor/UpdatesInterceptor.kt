/*
 * Lets an update be replaced or dropped (null) before listeners see it; Dummy passes each update
 * unchanged.
 */
package core.interceptor

import kotlinx.serialization.json.JsonObject

fun interface UpdatesInterceptor {

    fun intercept(update: JsonObject): JsonObject?

    object Dummy : UpdatesInterceptor { override fun intercept(update: JsonObject) = update }
}
