/*
 * Sets an option to a new value and, when asked, runs the check callback inside a verification
 * given the previous value; any exception from setting or checking restores the previous value and
 * is rethrown.
 */
package team.mke.utils.ktor.server.options

import ru.raysmith.exposedoption.Option

class OptionSetter(private val delegate: Option<Any?>, private val check: Verification<Any?>.(value: Any?) -> Unit) {
    suspend operator fun invoke(newValue: Any?, shouldBeVerified: Boolean) {
        val previousValue = delegate.value
        try {
            delegate.set(newValue)
            if (shouldBeVerified) {
                verification(previousValue) {
                    check(newValue)
                }
            }
        } catch (e: Exception) {
            // Roll back to the previous value when setting or verification fails
            delegate.set(previousValue)
            throw e
        }
    }
}
