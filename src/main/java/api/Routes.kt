/*
 * Lets callers supply a list of installers that each add routes to a Ktor Routing.
 */
package api

import io.ktor.server.routing.Routing

fun interface RoutesFeature {
    fun routes(): List<RouteWrapper>
}

fun interface RouteWrapper {
    fun route(routing: Routing)
}
