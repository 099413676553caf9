/*
 * Encodes an option's current value, wrapped in OptionValue, into a JSON element using the
 * configured Json instance and the given value serializer.
 */
package team.mke.utils.ktor.server.options

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.JsonElement
import ru.raysmith.exposedoption.Option
import team.mke.utils.ktor.OptionValue

class OptionSerializer(private val config: OptionsPluginConfiguration, private val serializer: KSerializer<*>, private val delegate: Option<*>, private val path: String) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): JsonElement = try {
        config.json.encodeToJsonElement(OptionValue.serializer(serializer) as SerializationStrategy<OptionValue<Any?>>, OptionValue(delegate.value))
    } catch (e: SerializationException) {
        // A serialization failure is rethrown as IllegalStateException naming the option path,
        // with the original exception kept as its cause.
        throw IllegalStateException("Option '$path' can't be serialized", e)
    }
}
