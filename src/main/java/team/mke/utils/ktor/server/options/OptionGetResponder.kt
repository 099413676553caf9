package team.mke.utils.ktor.server.options

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Represents [OptionHandler.get] action lambda
 */
class OptionGetResponder(
    private val handler: OptionHandler<*>
): suspend (RoutingContext) -> Unit {

    /**
     * Runs per GET request; the response body is the handler's JSON of the value that handler.get() returns.
     */
    override suspend fun invoke(context: RoutingContext) = context.run {
        call.respond(handler.encodeToJsonElement())
    }
}
