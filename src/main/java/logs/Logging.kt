package logs

import core.Bot
import java.io.File

interface Logging {

    object ConsoleLog {
        fun initBot(bot: Bot, basePath: String) {
            val file = File("${basePath}log.txt")
            bot.addListener { update ->
                println(update)
                file.appendText("$update\n")
            }
        }
    }
}
