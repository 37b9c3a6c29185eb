// Stand-in for Jetpack DataStore Preferences: typed keys, a snapshot of values, its mutable copy,
// and edit.
package androidx.datastore.preferences.core

import androidx.datastore.core.DataStore

open class Preferences internal constructor(internal val values: Map<String, Any>) {
    data class Key<T>(val name: String)

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = values[key.name] as T?

    fun asMap(): Map<Key<*>, Any> = values.entries.associate { Key<Any>(it.key) to it.value }

    fun toMutablePreferences() = MutablePreferences(LinkedHashMap(values))
}

class MutablePreferences internal constructor(private val map: MutableMap<String, Any>) : Preferences(map) {
    /**
     * Nothing freezes here, so setting after the store took the preferences succeeds; DataStore
     * throws IllegalStateException then.
     */
    operator fun <T> set(key: Key<T>, value: T) {
        if (value == null) map.remove(key.name) else map[key.name] = value
    }
}

fun stringPreferencesKey(name: String): Preferences.Key<String> = Preferences.Key(name)

fun booleanPreferencesKey(name: String): Preferences.Key<Boolean> = Preferences.Key(name)

suspend fun DataStore<Preferences>.edit(transform: suspend (MutablePreferences) -> Unit): Preferences =
    updateData { it.toMutablePreferences().apply { transform(this) } }
