// Example service: mounts the options API on localhost (port from PORT, 8080 by default) with two options and one set.
package example

import io.github.smiley4.ktoropenapi.OpenApi
import io.github.smiley4.ktoropenapi.openApi
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.application.log
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.builtins.serializer
import ru.raysmith.exposedoption.Option
import team.mke.utils.ktor.server.options.configureOptions
import team.mke.utils.logging.CrashInterceptor

/**
 * Both properties must be delegated to an Option, because the options context reads each delegate
 * back through reflection and casts it to Option.
 */
object Settings {
    var retries: Int by Option(3)
    var greeting: String by Option("hello")
}

fun main() {
    embeddedServer(Netty, port = System.getenv("PORT")?.toInt() ?: 8080, host = "127.0.0.1") {
        install(ContentNegotiation) { json() }
        install(OpenApi)
        routing {
            // The OpenAPI document is served at api.json and covers the options routes mounted
            // beside it.
            route("api.json") { openApi() }
            configureOptions {
                // This receives the errors of a failed rollback of a set PUT. It joins the tags
                // with ", " and logs an empty text when the message is null.
                crashInterceptor = CrashInterceptor { error, logger, message, tags ->
                    logger.error("Options crash ${tags.joinToString()}: ${message.orEmpty()}", error)
                }
                // The value arrives as JSON text, so a greeting of hi is logged with its quotes.
                onOptionChanged = { path, value -> log.info("Option $path changed to $value") }
                // For retries, 0 or 11 fails the require and is not stored, while 5 passes. The
                // error text quotes previousValue, the value before the change. When the option's
                // mutex is held, returnOnLocked answers 423 at once instead of waiting. With the
                // default of 3, the test action answers "3 retries wait 300 ms". The set lets a
                // single PUT on the options route change both keys together.
                configuration = { context, route ->
                    context.option(this, route, Settings::retries, Int.serializer(),
                        verification = { require(it in 1..10) { "retries must be in 1..10, was $previousValue" } },
                        returnOnLocked = true,
                        test = { call.respondText("${Settings.retries} retries wait ${Settings.retries * 100} ms") }
                    )
                    context.option(this, route, Settings::greeting, String.serializer())
                    context.set("retries", "greeting")
                }
            }
        }
    }.start(wait = true)
}
