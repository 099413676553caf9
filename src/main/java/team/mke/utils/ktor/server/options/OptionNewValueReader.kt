package team.mke.utils.ktor.server.options

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlin.reflect.typeOf
import ru.raysmith.utils.wrap

/**
 * Reads the request body of [context] as text and decodes it into the new option value with the [handler]'s serializer
 */
class OptionNewValueReader(
    private val context: RoutingContext,
    private val handler: OptionHandler<*>
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // A missing charset falls back to UTF-8; a malformed Content-Type header becomes a 400.
        val charset = try {
            context.call.request.contentCharset() ?: Charsets.UTF_8
        } catch (cause: BadContentTypeFormatException) {
            throw BadRequestException("Illegal Content-Type format: ${context.call.request.headers[HttpHeaders.ContentType]}", cause)
        }

        // A null body is reported as a conversion failure, not as a null value.
        val channel = context.call.receiveNullable<ByteReadChannel>() ?:
                throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())

        // Values that are not JSON arrays or objects are decoded as a single quoted string
        val value = channel.readRemaining().readText(charset).let { value ->
            if (!value.startsWith('[') && !value.startsWith('{')) {
                // At most one quote is stripped from each end before wrapping, so abc, "abc" and
                // 42 all become quoted strings like "abc" and "42".
                value
                    .let { if (it.startsWith('"')) it.drop(1) else it }
                    .let { if (it.endsWith('"')) it.dropLast(1) else it }
                    .wrap('"')
            } else value
        }

        return handler.json.decodeFromString(handler.serializer, value)
    }
}
