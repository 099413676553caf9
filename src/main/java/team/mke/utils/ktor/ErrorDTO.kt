package team.mke.utils.ktor

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

/**
 * Error body of a request; the method is sent by its name, e.g. "GET".
 */
@Serializable
data class ErrorDTO(val message: String, val path: String, val method: String) {
    constructor(message: String, path: String, method: HttpMethod) : this(message, path, method.value)
}
