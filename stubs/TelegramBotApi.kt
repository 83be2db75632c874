// Stands in for the Telegram Bot API server: getUpdates, setWebhook and sendMessage (printed), for any token.
package stubs

import io.ktor.server.application.*
import io.ktor.server.engine.*
import io.ktor.server.netty.*
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*

import java.net.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import kotlinx.serialization.json.*

class TelegramBotApi(port: Int) {

    val sent = LinkedBlockingQueue<String>()
    var webhook: String? = null
    private val mUpdates = LinkedBlockingQueue<JsonElement>()
    private var mUpdateId = 0

    init {
        embeddedServer(Netty, port) {
            routing {
                post("/bot{token}/{method}") {
                    val params = call.receiveParameters()
                    // getUpdates ignores offset and hands out each queued update once, whereas
                    // Telegram keeps updates until a later offset confirms them; an unknown method
                    // gives ok with null, where Telegram returns an error.
                    val result = when (call.parameters["method"]) {
                        "getUpdates" -> JsonArray(
                            listOfNotNull(mUpdates.poll(params["timeout"]!!.toLong(), SECONDS)) +
                                generateSequence { mUpdates.poll() }
                        )
                        "setWebhook" -> true.also { webhook = params["url"] }
                        "sendMessage" -> params["chat_id"].let { chatId ->
                            sent.put("$chatId: ${params["text"]}".also(::println))
                            """{"chat":{"id":$chatId},"text":${JsonPrimitive(params["text"])}}"""
                        }
                        else -> null
                    }
                    call.respondText("""{"ok":true,"result":$result}""")
                }
            }
        }.start()
    }

    fun send(message: String) {
        val update = """{"update_id":${++mUpdateId},"message":$message}"""
        val url = webhook ?: return mUpdates.put(Json.parseToJsonElement(update))
        URL(url).openConnection().apply { doOutput = true; getOutputStream().write(update.toByteArray()) }
            .getInputStream().close()
    }
}

fun main(args: Array<String>) {
    generateSequence(::readLine).forEach(TelegramBotApi(args.getOrNull(0)?.toInt() ?: 8081)::send)
}
