/*
 * Supplies a route configuration callback that leaves the given RouteConfig unchanged.
 */
package team.mke.utils.ktor.server.options

import io.github.smiley4.ktoropenapi.config.RouteConfig

object OptionRouteConfig : (RouteConfig) -> Unit {
    override operator fun invoke(config: RouteConfig) {
    }
}
