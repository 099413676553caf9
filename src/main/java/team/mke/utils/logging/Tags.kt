package team.mke.utils.logging

/**
 * Logging tags of an error: the class names of the error and of its causes.
 */
fun tags(throwable: Throwable): Array<String> =
    generateSequence(throwable) { it.cause }.map { it::class.simpleName ?: "Throwable" }.toList().toTypedArray()
