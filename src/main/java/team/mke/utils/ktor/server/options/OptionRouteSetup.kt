/*
 * Wires one option onto a Ktor route by building a single OptionHandler from the option delegate,
 * property, serializer, shared mutex and verification callback. The handler is registered under
 * the given path and then shared by the GET and PUT routes. GET answers with the handler's JSON
 * encoding of the value, and PUT hands the call to OptionsPutHandler. A POST "/test" route is
 * added only when a test lambda is supplied.
 */
package team.mke.utils.ktor.server.options

import io.github.smiley4.ktoropenapi.config.RouteConfig
import io.github.smiley4.ktoropenapi.get
import io.github.smiley4.ktoropenapi.post
import io.github.smiley4.ktoropenapi.put
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.KMutableProperty
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.KSerializer
import ru.raysmith.exposedoption.Option

/**
 * The setup lambda for the [Route] with all docs, validation, and [OptionHandler]
 */
class OptionRouteSetup(
    private val configuration: OptionsPluginConfiguration,
    private val property: KMutableProperty<Any?>,
    private val serializer: KSerializer<Any?>,
    private val mutex: Mutex,
    private val verification: (Verification<Any?>, Any?) -> Unit,
    private val path: String,
    private val docsGet: RouteConfig.() -> Unit,
    private val docsPut: RouteConfig.() -> Unit,
    private val test: (suspend RoutingContext.(Any?) -> Unit)?,
    private val docsTest: (RouteConfig.() -> Unit)?,
    private val delegate: Option<Any?>,
    private val returnOnLocked: Boolean,
): (Route) -> Unit {

    override fun invoke(route: Route) {
        route.run {
            val handler = OptionHandler(
                property = property,
                serializer = serializer,
                mutex = mutex,
                json = configuration.json,
                get = OptionValueProvider(delegate)::invoke,
                edit = OptionSetter(delegate, verification)::invoke,
                encodeToJsonElement = OptionSerializer(configuration, serializer, delegate, path)::invoke,
                verification = verification
            )

            // Registration happens once per route setup, before any route that uses the handler is
            // attached.
            handler.register(path)

            get(docsGet, OptionGetResponder(handler))
            put(docsPut) {
                // A fresh OptionsPutHandler is built for each PUT call, using the shared handler
                // and the returnOnLocked flag.
                OptionsPutHandler(returnOnLocked, handler)(this)
            }

            test?.let {
                // Falls back to OptionRouteTestDocs when no test docs are given.
                post("/test", docsTest ?: OptionRouteTestDocs) {
                    // The body is received untyped and may be null; it goes unchanged to the test
                    // lambda, which runs with this routing context as receiver.
                    val value = call.receiveNullable<Any>()
                    it.invoke(this, value)
                }
            }
        }
    }
}
