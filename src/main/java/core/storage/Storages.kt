/*
 * Holds the config and three concurrent stores (user ids, per-chat states, per-key counts) in one
 * Main instance, which Provider must create before any invocation; reading it earlier throws.
 */
package core.storage

import configuration.Config

import java.util.concurrent.ConcurrentHashMap

interface Storages {

    class Main(val stConfig: Config.Base) {

        val stUsersStorage = ConcurrentHashMap.newKeySet<Long>()
        val stStateStorage = ConcurrentHashMap<Long, String>()
        val stStatistics = ConcurrentHashMap<String, Long>()

        object Provider {
            private lateinit var mInstance: Main
            fun createdInstance(config: Config.Base) { mInstance = Main(config) }
            operator fun invoke() = mInstance
        }
    }
}
