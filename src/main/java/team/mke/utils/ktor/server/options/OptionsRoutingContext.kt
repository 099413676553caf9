package team.mke.utils.ktor.server.options

import io.github.smiley4.ktoropenapi.config.RouteConfig
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.route
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.KSerializer
import ru.raysmith.exposedoption.Option

/**
 * Registers options and their sets from [OptionsPluginConfiguration.configuration]
 */
class OptionsRoutingContext {

    /**
     * Adds GET and PUT `<route>/<path>` for a [property] delegated to an [Option], and POST `…/test` when [test] is given
     */
    fun <T> option(
        configuration: OptionsPluginConfiguration,
        route: Route,
        property: KMutableProperty0<T>,
        serializer: KSerializer<T>,
        path: String = property.name,
        verification: (Verification<T>.(T) -> Unit)? = null,
        mutex: Mutex = Mutex(),
        returnOnLocked: Boolean = false,
        docsGet: RouteConfig.() -> Unit = OptionRouteConfig,
        docsPut: RouteConfig.() -> Unit = OptionRouteConfig,
        test: (suspend RoutingContext.(ApplicationCall) -> Unit)? = null,
        docsTest: (RouteConfig.() -> Unit)? = null,
    ) {
        @Suppress("UNCHECKED_CAST")
        val delegate = property.apply { isAccessible = true }.getDelegate() as Option<T>
        route.route(path, OptionsRoutingContextSetupRoute(
            configuration, property, serializer, mutex, verification, path, docsGet, docsPut, test, docsTest, delegate, returnOnLocked
        ))
    }

    /**
     * Declares options that are changed together by PUT on the options route; [verification] checks the whole set
     */
    fun set(vararg keys: String, verification: (suspend () -> Unit)? = null) {
        sets[keys.toList()] = verification
    }

    companion object {
        internal val sets = mutableMapOf<Collection<String>, (suspend () -> Unit)?>()
    }
}
