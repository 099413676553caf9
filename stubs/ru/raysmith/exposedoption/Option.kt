// Stand-in for the Option delegate of ru.raysmith's exposed-option library, which no registry serves:
// it keeps the value in memory.
package ru.raysmith.exposedoption

import kotlin.reflect.KProperty

class Option<T>(var value: T) {
    fun set(value: T) {
        this.value = value
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = set(value)
}
