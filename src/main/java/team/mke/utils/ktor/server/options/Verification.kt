/*
 * Builds a Verification that exposes the previous value, then runs the block on it.
 */
package team.mke.utils.ktor.server.options

interface Verification<T> {
    val previousValue: T
}

fun <T> verification(previousValue: T, block: Verification<T>.() -> Unit): Verification<T> {
    return object : Verification<T> {
        override val previousValue: T = previousValue
    }.apply(block)
}
