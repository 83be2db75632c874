/*
 * Keeps per-key update counts in the given map: for the admin's /statistic the first handler
 * replies with every count and ends the chain, otherwise the second adds 1 for each top-level key
 * except update_id.
 */
package admin_bot_functions.statistic.chains

import core.*

class StatisticChain(private val statistics: MutableMap<String, Long>) : BotChains {

    override fun chains() = listOf(
        UpdateHandler { bot, update ->
            val chatId = update.chatId
            if (update.text != "/statistic" || chatId != adminId()) return@UpdateHandler false
            bot.sendMessage(chatId, statistics.entries.joinToString("\n") { "${it.key}: ${it.value}" })
            true
        },
        UpdateHandler { _, update ->
            (update.keys - "update_id").forEach { statistics.merge(it, 1, Long::plus) }
            true
        },
    )
}
