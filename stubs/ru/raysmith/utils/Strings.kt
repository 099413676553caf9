// Stand-in for the string helper of ru.raysmith's utils library, which no registry serves.
package ru.raysmith.utils

/** Puts [char] before and after this string. */
fun String.wrap(char: Char) = "$char$this$char"
