/*
 * A verification callback that ignores both its arguments and accepts every value.
 */
package team.mke.utils.ktor.server.options

internal object NoOpVerification : (Verification<*>, Any?) -> Unit {
    override fun invoke(verification: Verification<*>, value: Any?) = Unit
}
