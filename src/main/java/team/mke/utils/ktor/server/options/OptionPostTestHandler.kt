/*
 * Receives the request body as a nullable C using the stored TypeInfo, then passes the routing
 * context and that body to the test callback.
 */
package team.mke.utils.ktor.server.options

import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo

class OptionPostTestHandler<C : Any?>(private val typeInfo: TypeInfo, private val test: suspend (RoutingContext, C?) -> Unit) {
    suspend operator fun invoke(context: RoutingContext) {
        val body = context.call.receiveNullable<C>(typeInfo)
        test(context, body)
    }
}
