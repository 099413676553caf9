/*
 * Sets up the read, update and optional test endpoints for one stored option, all sharing one
 * OptionHandler. The handler reads through the Option delegate. On write, it runs the optional
 * check, assigns the value and passes the JSON-encoded result to the configuration's change
 * callback. The handler is registered under path before any route is added.
 */
package team.mke.utils.ktor.server.options

import io.github.smiley4.ktoropenapi.config.RouteConfig
import io.github.smiley4.ktoropenapi.get
import io.github.smiley4.ktoropenapi.post
import io.github.smiley4.ktoropenapi.put
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.KSerializer
import ru.raysmith.exposedoption.Option
import kotlin.reflect.KMutableProperty
import team.mke.utils.ktor.OptionValue

/**
 * The mutex and verification are handed to the handler, while returnOnLocked only reaches the PUT
 * responder.
 */
internal class OptionsRoutingContextSetupRoute<T>(
    private val configuration: OptionsPluginConfiguration,
    private val property: KMutableProperty<T>,
    private val serializer: KSerializer<T>,
    private val mutex: Mutex,
    private val verification: (Verification<T>.(T) -> Unit)?,
    private val path: String,
    private val docsGet: RouteConfig.() -> Unit,
    private val docsPut: RouteConfig.() -> Unit,
    private val test: (suspend RoutingContext.(ApplicationCall) -> Unit)?,
    private val docsTest: (RouteConfig.() -> Unit)?,
    private val delegate: Option<T>,
    private val returnOnLocked: Boolean
) : (Route) -> Unit {
    override fun invoke(route: Route) {
        val handler = OptionHandler(
            property,
            serializer,
            mutex,
            configuration.json, {
                OptionValue(delegate.value)
            }, { value, shouldBeVerified ->
                // Run the user check against the value being replaced before storing the new one
                if (shouldBeVerified) verification?.let { check -> verification(delegate.value) { check(value) } }
                // If the check throws, this assignment and the change notification below are both
                // skipped.
                delegate.value = value
                // The value is read back from the delegate after the write, so the callback
                // receives what is actually stored.
                configuration.onOptionChanged(path, configuration.json.encodeToString(serializer, delegate.value))
            }, {
                OptionSerializer(configuration, serializer, delegate, path)()
            },
            verification ?: NoOpVerification
        )

        handler.register(path)

        route.get(docsGet) {
            OptionGetResponder(handler)(this)
        }

        route.put(docsPut) {
            OptionsPutHandler(returnOnLocked, handler)(this)
        }

        // The /test route is added only when a test block is supplied.
        if (test != null) {
            // Without test docs OptionRouteTestDocs is used.
            route.post("/test", docsTest ?: OptionRouteTestDocs) {
                test(call)
            }
        }
    }
}
