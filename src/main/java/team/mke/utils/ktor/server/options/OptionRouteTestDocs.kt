/*
 * Supplies the default OpenAPI description for an option's POST test route, set on the given
 * config.
 */
package team.mke.utils.ktor.server.options

import io.github.smiley4.ktoropenapi.config.RouteConfig

/**
 * Default docs of POST …/test
 */
object OptionRouteTestDocs : (RouteConfig) -> Unit {
    override operator fun invoke(config: RouteConfig) {
        config.description = "Runs the test action of the option"
    }
}
