/*
 * Handles messages carrying web_app_data: the sender gets a confirmation and the admin gets the
 * data with the sender's chat id; other updates return false for later handlers.
 */
package data_form.chains

import core.*

import kotlinx.serialization.json.*

class DataFormChains : BotChains {

    override fun chains() = listOf(UpdateHandler { bot, update ->
        val data = update.message?.get("web_app_data")?.jsonObject?.get("data")?.jsonPrimitive?.content
            ?: return@UpdateHandler false
        bot.sendMessage(update.chatId!!, "Form received")
        bot.sendMessage(adminId(), "Form from ${update.chatId}: $data")
        true
    })
}
