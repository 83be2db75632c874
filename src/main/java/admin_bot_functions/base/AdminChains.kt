/*
 * Handles only text from the admin chat: the broadcast flow answers first, else /logs returns the
 * last 20 log lines cut to 4096 characters; anything else returns false for later handlers.
 */
package admin_bot_functions.base

import broadcast.BroadcastHandling

import core.*

import java.io.File

class AdminChains(private val basePath: String) : BotChains {

    override fun chains() = listOf(UpdateHandler { bot, update ->
        val text = update.text
        val chatId = update.chatId
        if (text == null || chatId != adminId()) return@UpdateHandler false
        bot.sendMessage(chatId, BroadcastHandling.Base.Instance().answer(chatId, text)
            ?: if (text == "/logs") File("${basePath}log.txt").readLines().takeLast(20).joinToString("\n").takeLast(4096)
            else return@UpdateHandler false)
        true
    })
}
