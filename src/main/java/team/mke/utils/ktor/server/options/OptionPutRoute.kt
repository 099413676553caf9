/*
 * Replaces an option's value from the request body. When returnOnLocked is set and the handler's
 * mutex is held, it refuses with 423 Locked. Otherwise it decodes the body with the handler's
 * serializer, calls edit and answers 200 OK, holding the mutex when one exists.
 */
package team.mke.utils.ktor.server.options

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.sync.withLock
import ru.raysmith.utils.wrap

private class OptionPutRoute<T>(
    private val returnOnLocked: Boolean,
    private val handler: OptionHandler<T>
): suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A busy mutex causes an immediate 423 only when returnOnLocked is set; otherwise the
            // request waits for the lock.
            if (returnOnLocked && handler.mutex != null && handler.mutex.isLocked) {
                call.respond(HttpStatusCode.Locked)
                return
            }

            // Kept as a suspend lambda so the body is read and decoded only after the lock is
            // taken.
            val newValue = suspend {
                call.receiveText().let {
                    // Anything that is not a JSON array or object is decoded as a JSON string
                    val str =
                        if (!it.startsWith("[") && !it.startsWith("{")) {
                            // Stripping one quote at each end first keeps an already quoted body
                            // such as "abc" from being quoted twice.
                            it.removePrefix("\"")
                                .removeSuffix("\"")
                                .wrap('"')
                        } else it

                    handler.json.decodeFromString(handler.serializer, str)
                }
            }

            if (handler.mutex != null) {
                // Edits are serialized by the lock, and a decoding exception leaves withLock,
                // which releases the mutex.
                handler.mutex.withLock {
                    handler.edit(newValue(), true)
                    call.respond(HttpStatusCode.OK)
                }
            } else {
                handler.edit(newValue(), true)
                call.respond(HttpStatusCode.OK)
            }
        }
    }
}
