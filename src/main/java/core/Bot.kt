/*
 * BaseBot posts form-encoded Bot API calls to the configured apiUrl and passes each incoming
 * update, after the interceptor, to every listener. Updates arrive either through PollingHandling,
 * a background thread looping over getUpdates, or through WebHookHandling, which registers a
 * webhook and hands each posted body to onUpdate. A listener built from EventRecognizing.Base runs
 * its handlers in order until one returns true. The extension properties read the message, text
 * and chat id, giving null when any part is missing.
 */
package core

import api.RouteWrapper

import core.interceptor.UpdatesInterceptor
import core.storage.Storages

import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.*

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.concurrent.thread

import kotlinx.serialization.json.*

import okhttp3.*

interface Bot {
    var botToken: String
    fun addListener(listener: EventRecognizing)
    fun onUpdate(update: JsonObject)
    fun execute(method: String, vararg params: Pair<String, Any>): JsonElement
}

class BaseBot(private val client: OkHttpClient, private val interceptor: UpdatesInterceptor) : Bot {

    /**
     * Stays empty until a handler's start() sets it, so execute needs start() to run first.
     */
    override var botToken = ""
    private val mListeners = CopyOnWriteArrayList<EventRecognizing>()

    override fun addListener(listener: EventRecognizing) { mListeners.add(listener) }

    override fun onUpdate(update: JsonObject) {
        // A null from the interceptor drops the update before any listener sees it.
        interceptor.intercept(update)?.let { update -> mListeners.forEach { it.onUpdate(update) } }
    }

    override fun execute(method: String, vararg params: Pair<String, Any>): JsonElement {
        val form = FormBody.Builder().apply { params.forEach { add(it.first, "${it.second}") } }.build()
        val apiUrl = Storages.Main.Provider().stConfig.configValueString("apiUrl")
        val answer = client.newCall(Request.Builder().url("$apiUrl/bot$botToken/$method").post(form).build())
            .execute().body!!.string()
        // Returns the result field; a reply without one, such as an error reply, throws with the
        // raw text.
        return Json.parseToJsonElement(answer).jsonObject["result"] ?: error(answer)
    }
}

fun interface BotChains {
    fun chains(): List<UpdateHandler>
}

fun interface UpdateHandler {
    fun handle(bot: Bot, update: JsonObject): Boolean
}

fun interface EventRecognizing {

    fun onUpdate(update: JsonObject)

    class Base(private val bot: Bot, private val updateHandlers: List<UpdateHandler>) : EventRecognizing {
        override fun onUpdate(update: JsonObject) {
            // any stops at the first handler that returns true, so list order sets priority.
            updateHandlers.any { it.handle(bot, update) }
        }
    }
}

class PollingHandling(private val bot: Bot, private val botToken: String) {

    fun start() {
        bot.botToken = botToken
        thread {
            var offset = 0L
            while (true) {
                runCatching {
                    bot.execute("getUpdates", "offset" to offset, "timeout" to 5).jsonArray.forEach {
                        // The next request asks only for newer updates: after update 41 the offset
                        // becomes 42.
                        offset = it.jsonObject.getValue("update_id").jsonPrimitive.long + 1
                        bot.onUpdate(it.jsonObject)
                    }
                }.onFailure {
                    // Any failure, in the call or in a listener, is printed and retried after one
                    // second; the offset already covers the failing update, so it is skipped,
                    // while later ones in that batch are fetched again.
                    it.printStackTrace()
                    Thread.sleep(1000)
                }
            }
        }
    }
}

class WebHookHandling(private val bot: Bot, private val botToken: String, private val webhookUrl: String) : RouteWrapper {

    fun start() {
        bot.botToken = botToken
        bot.execute("setWebhook", "url" to webhookUrl)
    }

    override fun route(routing: Routing) {
        routing.post("/webhook") {
            bot.onUpdate(Json.parseToJsonElement(call.receiveText()).jsonObject)
            call.respondText("")
        }
    }
}

val JsonObject.message get() = get("message")?.jsonObject

val JsonObject.text get() = message?.get("text")?.jsonPrimitive?.content

val JsonObject.chatId get() = message?.get("chat")?.jsonObject?.get("id")?.jsonPrimitive?.long

fun adminId() = Storages.Main.Provider().stConfig.configValueLong("adminId")

fun Bot.sendMessage(chatId: Long, text: String) = execute("sendMessage", "chat_id" to chatId, "text" to text)
