/*
 * Starts an echo bot with an extra GET /statistic route that returns the shared statistics map; a
 * second argument of "webhook" selects webhook mode, anything else polling.
 */
package example

import api.*

import core.*
import core.storage.Storages

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.get

fun main(args: Array<String>) {
    val provider = BotProvider.Base(args, RoutesFeature {
        listOf(RouteWrapper { it.get("/statistic") { call.respond(Storages.Main.Provider().stStatistics) } })
    })
    val chains = BotChains {
        // Returns true, ending the chain, only for updates with text; the !! assumes any message
        // with text also has a chat id.
        listOf(UpdateHandler { bot, update ->
            update.text?.let { bot.sendMessage(update.chatId!!, it) } != null
        })
    }
    if (args.getOrNull(1) == "webhook") provider.createdBot(arrayOf(chains), { println("The bot started") }, {})
    else provider.createBotPolling(chains)
}
