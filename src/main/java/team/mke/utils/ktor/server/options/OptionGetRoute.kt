/*
 * Answers a routing call with whatever the option handler's get() returns, serialized by Ktor's
 * respond.
 */
package team.mke.utils.ktor.server.options

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

private class OptionGetRoute(private val handler: OptionHandler<*>): suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) = with(routingContext) {
        call.respond(handler.get())
    }
}
