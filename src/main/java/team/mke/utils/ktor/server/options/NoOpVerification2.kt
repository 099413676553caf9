/*
 * A second verification callback that ignores both its arguments and accepts any value.
 */
package team.mke.utils.ktor.server.options

internal object NoOpVerification2 : (Verification<*>, Any?) -> Unit {
    override fun invoke(verification: Verification<*>, value: Any?) = Unit
}
