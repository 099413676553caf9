package team.mke.utils.ktor

import kotlinx.serialization.Serializable

/**
 * Holds one option value; it is sent as `{"value": …}`.
 */
@Serializable
data class OptionValue<T>(val value: T)
