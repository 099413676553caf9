package team.mke.utils.ktor.server.options

import io.github.smiley4.ktoropenapi.config.RouteConfig
import io.ktor.server.routing.Route
import io.ktor.util.logging.Logger
import kotlinx.serialization.json.Json
import team.mke.utils.logging.CrashInterceptor

/**
 * Settings of [configureOptions]
 */
class OptionsPluginConfiguration {
    /** Path of the options routes */
    var path: String = "options"
    var json: Json = Json
    /** Docs of GET [path] (several options) */
    var getDocs: RouteConfig.() -> Unit = OptionRouteConfig
    /** Docs of PUT [path] (a set of options) */
    var putDocs: RouteConfig.() -> Unit = OptionRouteConfig
    /** Registers the options and their sets through [OptionsRoutingContext] on the options route */
    var configuration: OptionsPluginConfiguration.(context: OptionsRoutingContext, route: Route) -> Unit = { _, _ -> }
    /** Receives the errors of a failed rollback of PUT [path]; they are dropped when null */
    var crashInterceptor: CrashInterceptor? = null
    /** Logger for [crashInterceptor]; the application's log when null */
    var logger: Logger? = null
    /** Called after an option is stored, with its path and its new value as JSON text */
    var onOptionChanged: suspend (path: String, value: String) -> Unit = { _, _ -> }
}
