/*
 * Runs a two-step broadcast: every update's chat id is remembered, /broadcast marks the chat, and
 * that chat's next text goes to all remembered chats. Instance must be created before it is
 * invoked.
 */
package broadcast

import core.Bot
import core.chatId
import core.sendMessage

interface BroadcastHandling {

    class Base(
        private val usersStorage: MutableSet<Long>,
        private val stateStorage: MutableMap<Long, String>,
        private val bot: Bot,
    ) {

        init {
            bot.addListener { it.chatId?.let(usersStorage::add) }
        }

        fun answer(chatId: Long, text: String) = when {
            // remove both reads and clears the state, so whatever that chat sends next, even
            // another command, is broadcast once.
            stateStorage.remove(chatId) == "broadcast" -> {
                usersStorage.forEach { bot.sendMessage(it, text) }
                "Sent to ${usersStorage.size} chats"
            }
            text == "/broadcast" -> "What to broadcast?".also { stateStorage[chatId] = "broadcast" }
            else -> null
        }

        object Instance {
            private lateinit var mInstance: Base
            fun create(usersStorage: MutableSet<Long>, stateStorage: MutableMap<Long, String>, bot: Bot) {
                mInstance = Base(usersStorage, stateStorage, bot)
            }
            operator fun invoke() = mInstance
        }
    }
}
