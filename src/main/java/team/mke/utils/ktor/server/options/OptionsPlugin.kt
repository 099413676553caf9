/*
 * Exposes registered options over HTTP: GET returns the current values of the listed keys, and PUT
 * writes several options at once. A PUT body must match exactly one registered option set from
 * OptionsRoutingContext.sets. PUT writes every value first, then runs verification, and only then
 * responds. If anything throws, it restores the values captured before the writes and rethrows the
 * original exception.
 */
package team.mke.utils.ktor.server.options

import io.github.smiley4.ktoropenapi.get
import io.github.smiley4.ktoropenapi.put
import io.github.smiley4.ktoropenapi.route
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.util.getOrFail
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import team.mke.utils.ktor.ErrorDTO
import team.mke.utils.logging.tags

/**
 * Настраивает маршруты для управления параметрами с помощью HTTP-запросов.
 * API маршруты будут бросать исключения, если они не захвачены.
 * @param configuration Блок конфигурации для настройки маршрутов параметров.
 * @see OptionsPluginConfiguration
 */
fun Route.configureOptions(configuration: OptionsPluginConfiguration.() -> Unit) {
    val config = OptionsPluginConfiguration().apply(configuration)

    route(config.path, { tags(OptionTag) }) {
        // The error path is the request path with config.path appended, adding a leading slash if
        // missing: request "/api" with path "options" gives "/api/options".
        fun RoutingContext.optionNotFoundError(option: String, method: HttpMethod) = ErrorDTO(
            message = "Key '$option' not found in options",
            path = "${call.request.path()}${config.path.let { if (it.startsWith("/")) it else "/$it" }}",
            method = method,
        )

        val context = OptionsRoutingContext()
        // Runs the user's configuration callback with the config, a fresh context and this route,
        // before the GET and PUT handlers are declared.
        config.configuration(config, context, this)

        get(config.getDocs) {
            // getOrFail throws if "keys" is absent, and "a,b" splits to ["a", "b"].
            val keys = call.parameters.getOrFail("keys").split(",")

            val body = JsonObject(
                keys.map {
                    // An unknown key answers 404 and leaves the handler, discarding the values
                    // already collected.
                    val option = OptionHandler.registered[it] ?: run {
                        call.response.status(HttpStatusCode.NotFound)
                        call.respond(optionNotFoundError(it, HttpMethod.Get))
                        return@get
                    }
                    it to option.encodeToJsonElement()
                }.toMap()
            )

            call.respond(body)
        }

        put(config.putDocs) {
            // Nested objects or arrays fail the check with IllegalStateException. JsonNull counts
            // as a JsonPrimitive, so it passes and becomes a null value.
            val content =
                config.json.decodeFromString<JsonObject>(call.receiveText())
                    .map { (key, value) ->
                        check(value is JsonPrimitive) { "Option value should be primitive" }

                        val option = OptionHandler.registered[key] ?: run {
                            call.response.status(HttpStatusCode.NotFound)
                            call.respond(optionNotFoundError(key, HttpMethod.Put))
                            return@put
                        }

                        key to if (value is JsonNull) null else option.decodeFromJsonElement(value)
                    }.toMap()

            // A set matches only when its keys are exactly the body's keys: same count, and each
            // set key is present. Otherwise error() throws.
            val set = OptionsRoutingContext.sets.entries
                .firstOrNull { it.key.size == content.size && it.key.all(content::containsKey) }
                ?: error("Options set not found: ${content.keys.joinToString(",")}")

            // Параметры в порядке, заданном набором
            val sortedOptions = set.key.associateWith { content[it] }

            // Snapshot taken before any write; it feeds both the rollback and each verification's
            // previousValue.
            val previous = content.map {
                it.key to OptionHandler.registered[it.key]!!.get().value
            }.toMap()

            try {
                JsonObject(
                    sortedOptions.map { (key, value) ->
                        key to OptionHandler.registered[key]!!.run {
                            // Written under the option's mutex, as PUT of the single option does
                            if (mutex != null) mutex.withLock { setValue(value, shouldBeVerified = false) } else setValue(value, shouldBeVerified = false)
                            // Writes skip verification (shouldBeVerified = false), so all values
                            // of the set are in place before any check runs.
                            encodeToJsonElement()
                        }
                    }.toMap()
                ).also { body ->
                    set.value?.invoke() ?: sortedOptions.forEach {
                        object : Verification<Any?> {
                            override val previousValue: Any? = previous[it.key]
                        }.run { OptionHandler.registered[it.key]!!.verification(this, it.value) }
                    }

                    // The response is sent only after every verification has returned without
                    // throwing.
                    call.respond(body)
                }
            } catch (e: Exception) {
                // Uses the plugin logger if configured, else the application log.
                val logger = config.logger ?: environment.log

                // Откат к прежним значениям; ошибки отката только передаются перехватчику
                try {
                    // Restores every snapshotted key, including keys whose write was never
                    // reached.
                    previous.forEach { (key, value) ->
                        OptionHandler.registered[key]?.run {
                            if (mutex != null) mutex.withLock { setValue(value, shouldBeVerified = false) } else setValue(value, shouldBeVerified = false)
                        }
                    }
                } catch (cancelled: CancellationException) {
                } catch (rollbackError: Exception) {
                    config.crashInterceptor?.intercept(rollbackError, logger, null, *tags(rollbackError))
                }

                // The original exception is rethrown after the rollback attempt, so the failure
                // still reaches the caller.
                throw e
            }
        }
    }
}
