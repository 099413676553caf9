/*
 * Wraps the option's current value in OptionValue, reading it anew on each call.
 */
package team.mke.utils.ktor.server.options

import ru.raysmith.exposedoption.Option
import team.mke.utils.ktor.OptionValue

class OptionValueProvider(private val delegate: Option<*>) {
    suspend operator fun invoke(): OptionValue<*> {
        return OptionValue(delegate.value)
    }
}
