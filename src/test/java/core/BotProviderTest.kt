/*
 * Tests the bot end to end against the stub Bot API on port 8091, sharing one provider, one temp
 * config directory and a ping chain. say feeds a message update to the stub, and reply waits up to
 * 10 seconds for the next message the stub sent.
 */
package core

import api.*

import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.get

import java.io.File
import java.net.*
import java.util.concurrent.TimeUnit.SECONDS

import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.*

import stubs.TelegramBotApi

val dir = "${createTempDirectory()}/".also {
    File("${it}config.json").writeText(File("config.json").readText().replace("808", "809"))
}
val api = TelegramBotApi(8091)
val provider = BotProvider.Base(arrayOf(dir), RoutesFeature { listOf(RouteWrapper { it.get("/hi") { call.respondText("hi") } }) })
val chains = BotChains {
    listOf(UpdateHandler { bot, update -> update.text == "ping" && bot.sendMessage(update.chatId!!, "pong") != null })
}

fun say(chat: Int, text: String) = api.send("""{"chat":{"id":$chat},"text":"$text"}""")

fun reply() = api.sent.poll(10, SECONDS)

class PollingTest {
    @Test
    fun answersPolledUpdatesFormsAndTheAdminOnly() {
        provider.createBotPolling(chains)
        say(7, "ping")
        api.send("""{"chat":{"id":5},"web_app_data":{"data":"Ann"}}""")
        assertEquals("7: pong", reply())
        assertEquals("5: Form received", reply())
        assertEquals("1: Form from 5: Ann", reply())
        say(12, "/broadcast")
        say(12, "/statistic")
        say(1, "/statistic")
        // Chat 12's two commands get no reply but are still counted: together with the ping and
        // the form they make 4 message updates.
        assertEquals("1: message: 4", reply())
        say(1, "/broadcast")
        assertEquals("1: What to broadcast?", reply())
        say(1, "news")
        // Chats 5, 7, 12 and 1 have all sent updates, so the broadcast reaches four; the results
        // are compared as a set because the send order follows the user set.
        assertEquals(setOf("5: news", "7: news", "12: news", "1: news"), List(4) { reply() }.toSet())
        assertEquals("1: Sent to 4 chats", reply())
        say(1, "/logs")
        assertContains(reply(), """{"id":12},"text":"/broadcast"}""")
    }
}

class WebhookTest {
    @Test
    fun servesTheWebhookRoutesAndRedirect() {
        var started: Bot? = null
        thread { provider.createdBot(arrayOf(chains), { started = it }) {} }
        val url = "http://localhost:8090/"
        // Retries /hi up to 50 times, 200 ms apart, until the server answers; firstNotNullOf
        // throws if all attempts fail.
        assertEquals("hi", (1..50).firstNotNullOf { runCatching { URL(url + "hi").readText() }.getOrElse { Thread.sleep(200); null } })
        assertSame(provider.mBot, started)
        assertEquals(url + "webhook", api.webhook)
        // Redirects are turned off so the Location header of the root reply can be read.
        HttpURLConnection.setFollowRedirects(false)
        assertEquals("https://example.org", URL(url).openConnection().getHeaderField("Location"))
        say(7, "ping")
        assertEquals("7: pong", reply())
    }
}
