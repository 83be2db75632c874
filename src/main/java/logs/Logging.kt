/*
 * Adds a listener that prints each update and appends it as a line to basePath's log.txt.
 */
package logs

import core.Bot

import java.io.File

interface Logging {

    object ConsoleLog {
        fun initBot(bot: Bot, basePath: String) {
            bot.addListener {
                println(it)
                File("${basePath}log.txt").appendText("$it\n")
            }
        }
    }
}
