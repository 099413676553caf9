package team.mke.utils.ktor.server.options

interface Verification<T> {
    val previousValue: T
}

fun <T> verification(previousValue: T, block: Verification<T>.() -> Unit): Verification<T> {
    // Copied first, because inside the object the name resolves to the property itself.
    val initialValue = previousValue
    return object : Verification<T> {
        override val previousValue: T = initialValue
    }.apply(block)
}
