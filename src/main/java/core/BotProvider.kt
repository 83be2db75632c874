/*
 * Builds a bot from the config file, attaches its update listeners and runs it either behind a
 * Ktor/Netty webhook server or by polling. Constructing Base reads the base path, loads
 * config.json from it and initializes the shared main storage, which both start methods then read.
 * Each start method creates the bot, registers the broadcast handler, adds one listener per
 * supplied chain set followed by the statistic, admin and form listeners, then starts update
 * handling and console logging. The webhook variant blocks while its server runs; the polling
 * variant returns the bot.
 */
package core

import admin_bot_functions.base.AdminChains
import admin_bot_functions.statistic.chains.StatisticChain

import api.RouteWrapper
import api.RoutesFeature

import broadcast.BroadcastHandling

import configuration.Config

import core.interceptor.UpdatesInterceptor
import core.storage.Storages

import data_form.chains.DataFormChains

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.compression.Compression
import io.ktor.server.plugins.compression.gzip
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.routing

import java.io.File

import logs.Logging

import okhttp3.OkHttpClient

import org.slf4j.LoggerFactory

interface BotProvider {

    fun createdBot(
        chainsList: Array<BotChains>,
        botCallback: (Bot) -> Unit,
        serverBuilder: Application.() -> Unit,
    )

    fun createBotPolling(vararg chainsList: BotChains): Bot

    fun httpClient(): OkHttpClient

    class Base(
        args: Array<String>,
        vararg routes: RoutesFeature,
    ) : BotProvider {

        /**
         * Lazy, so the config value is read on the first request to "/" rather than during
         * construction.
         */
        private val mWebAppUrl: String by lazy {
            webAppUrl()
        }
        /**
         * All routes of every supplied feature, flattened in argument order; they are mounted only
         * by the webhook server.
         */
        val mRoutes: List<RouteWrapper>

        /**
         * Assigned by createdBot or createBotPolling; reading it before either runs throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mBot: Bot

        /**
         * One client shared by every bot this provider creates and handed out by httpClient.
         */
        private val mClient = OkHttpClient()

        private val mBasePath: String
        private val stConfig: Config.Base

        init {
            mRoutes = buildList {
                routes.forEach {
                    addAll(it.routes())
                }
            }
            // Base path comes from the first argument, empty when none is given
            mBasePath = try {
                args[0]
            } catch (e: ArrayIndexOutOfBoundsException) {
                ""
            }
            // The base path is prefixed with no separator added, so it must end with one: "conf/"
            // gives "conf/config.json", while an empty path gives config.json in the working
            // directory.
            stConfig = Config.Base(File("${mBasePath}config.json"))

            // Must run before the start methods, which fetch users, state, statistics and the port
            // from this storage.
            Storages.Main.Provider.createdInstance(config = stConfig)
        }

        override fun createdBot(
            chainsList: Array<BotChains>,
            botCallback: (Bot) -> Unit,
            serverBuilder: Application.() -> Unit,
        ) {
            mBot = BaseBot(
                client = mClient,
                interceptor = UpdatesInterceptor.Dummy
            )
            // The broadcast handler is bound to the same user and state storages and to the bot
            // just created.
            BroadcastHandling.Base.Instance.create(usersStorage = Storages.Main.Provider()
                .stUsersStorage,
                stateStorage = Storages.Main.Provider()
                    .stStateStorage,
                bot = mBot)
            // The webhook address is the configured selfUrl with "/webhook" appended.
            val botHandling = WebHookHandling(
                bot = mBot,
                botToken = stConfig.configValueString("botKey"),
                webhookUrl = "${stConfig.configValueString("selfUrl")}/webhook"
            )
            // Caller chains become listeners before the built-in statistic, admin and form
            // listeners, so they are registered first.
            for (chain in chainsList) {
                mBot.addListener(
                    listener = EventRecognizing.Base(
                        bot = mBot,
                        updateHandlers = chain.chains()
                    )
                )
            }
            val adminHandlers = EventRecognizing.Base(
                bot = mBot,
                updateHandlers = AdminChains(mBasePath).chains()
            )
            val statisticHandlers = EventRecognizing.Base(
                bot = mBot,
                updateHandlers = StatisticChain(Storages.Main.Provider()
                    .stStatistics).chains(),
            )
            val formHandlers = EventRecognizing.Base(
                bot = mBot,
                updateHandlers = DataFormChains().chains(),
            )
            mBot.addListener(listener = statisticHandlers)
            mBot.addListener(listener = adminHandlers)
            mBot.addListener(listener = formHandlers)
            val environment = applicationEngineEnvironment {
                module {
                    install(Routing)
                    install(ContentNegotiation) {
                        json()
                    }
                    install(CORS) {
                        anyHost()
                    }
                    install(Compression) {
                        gzip()
                    }
                    // Feature routes are mounted before the webhook route inside the same routing
                    // block.
                    routing {
                        mRoutes.forEach {
                            it.route(this)
                        }
                        botHandling.route(this)
                    }
                    // Requests to the root path are redirected to the configured web app URL.
                    routing {
                        get("/") {
                            call.respondRedirect(mWebAppUrl)
                        }
                    }
                    // The caller's builder runs last, after the built-in plugins and routes are
                    // installed.
                    this.serverBuilder()
                }
                log = LoggerFactory.getLogger("ktor.application")

                connector {
                    // The port is stored as a Long in the config and narrowed to Int here.
                    port =
                        Storages.Main.Provider().stConfig.configValueLong("port")
                            .toInt()
                }

                developmentMode = true
            }
            val server = embeddedServer(
                factory = Netty,
                environment = environment,
            )

            // Handling, logging and the callback all run before the server starts, because start
            // with wait = true blocks until the server stops.
            botHandling.start()
            Logging.ConsoleLog.initBot(mBot, mBasePath)
            botCallback(mBot)

            server.start(wait = true)
        }

        /**
         * Same listener setup as createdBot, but updates are fetched by polling with the bot key
         * and no HTTP server is started.
         */
        override fun createBotPolling(vararg chainsList: BotChains): Bot {
            mBot = BaseBot(mClient, UpdatesInterceptor.Dummy)

            BroadcastHandling.Base.Instance.create(
                Storages.Main.Provider().stUsersStorage,
                Storages.Main.Provider().stStateStorage,
                mBot
            )

            val botHandling = PollingHandling(
                mBot,
                stConfig.configValueString("botKey")
            )

            for (chain in chainsList) {
                mBot.addListener(EventRecognizing.Base(mBot, chain.chains()))
            }
            val adminHandlers = EventRecognizing.Base(
                mBot,
                AdminChains(mBasePath).chains()
            )
            val statisticHandlers = EventRecognizing.Base(
                mBot,
                StatisticChain(
                    Storages.Main.Provider().stStatistics
                ).chains()
            )
            val formHandlers = EventRecognizing.Base(
                bot = mBot,
                updateHandlers = DataFormChains().chains()
            )
            mBot.addListener(statisticHandlers)
            mBot.addListener(adminHandlers)
            mBot.addListener(formHandlers)

            botHandling.start()

            Logging.ConsoleLog.initBot(mBot, mBasePath)
            return mBot
        }

        override fun httpClient(): OkHttpClient {
            return mClient
        }

        private fun webAppUrl() = stConfig.configValueString("webAppUrl")
    }
}
