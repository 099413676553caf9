/*
 * Pairs a mutable property with its serializer, Json, optional Mutex and callbacks for reading,
 * editing, encoding and verifying, and can register itself in one shared map keyed by path.
 */
package team.mke.utils.ktor.server.options

import kotlin.reflect.KMutableProperty
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import team.mke.utils.ktor.OptionValue

data class OptionHandler<T>(
	val property: KMutableProperty<T>,
	val serializer: KSerializer<T>,
	val mutex: Mutex?,
	val json: Json,
	val get: suspend () -> OptionValue<out T>,
	val edit: suspend (T, Boolean) -> Unit,
	val encodeToJsonElement: suspend () -> JsonElement,
	val verification: (Verification<T>, T) -> Unit,
) {
	fun decodeFromJsonElement(element: JsonElement): T = json.decodeFromJsonElement(serializer, element)

	suspend fun setValue(newValue: Any?, shouldBeVerified: Boolean) {
		// T is erased at runtime, so this cast checks nothing, and edit receives newValue as it
		// is.
		edit(newValue as T, shouldBeVerified)
	}
	
	fun register(path: String = property.name) {
		@Suppress("UNCHECKED_CAST")
		registered[path] = this as OptionHandler<Any?>
	}
	
	companion object {
		/**
		 * All handlers share this map, and registering again under an existing path replaces the
		 * earlier handler.
		 */
		internal val registered = mutableMapOf<String, OptionHandler<Any?>>()
	}
}
