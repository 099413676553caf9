/*
 * Handles a PUT for one option: it reads the new value from the request, sets it with verification
 * through the handler and answers 200 OK.
 */
package team.mke.utils.ktor.server.options

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.sync.withLock

class OptionsPutHandler(private val returnOnLocked: Boolean, private val handler: OptionHandler<*>) {
    suspend operator fun invoke(context: RoutingContext) {
        val mutex = handler.mutex
        // Answer 423 Locked instead of waiting while another edit holds the mutex
        if (returnOnLocked && mutex != null && mutex.isLocked) {
            context.call.respond(HttpStatusCode.Locked)
            return
        }

        val newValue = OptionNewValueReader(context, handler)

        // With a mutex, reading the value, setting it and responding all happen while the lock is
        // held, so concurrent edits run one at a time.
        if (mutex != null) {
            mutex.withLock {
                handler.setValue(newValue(), true)
                context.call.respond(HttpStatusCode.OK)
            }
        } else {
            handler.setValue(newValue(), true)
            context.call.respond(HttpStatusCode.OK)
        }
    }
}
