/*
 * The app's settings over the "settings" DataStore. Strings and booleans are stored as they are; a
 * string list is stored as one string, LIST_TAG followed by the list as a JSON array, which
 * encodeValue writes and decodeValue reads back (any other string decodes to itself).
 */
package app.engine

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONArray

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class AppHost(val context: Context) {
    fun encodeValue(list: List<String>): String = LIST_TAG + JSONArray(list)

    fun decodeValue(value: String?): Any? {
        if (value == null || !value.startsWith(LIST_TAG)) return value
        val array = JSONArray(value.substring(LIST_TAG.length))
        return List(array.length()) { array.getString(it) }
    }

    companion object {
        const val LIST_TAG = "!list!"

        /** The stored values of the given keys, by key; keys with no value are left out. */
        suspend fun processList(owner: AppHost, items: List<Any?>): Map<String, Any?> {
            val values = LinkedHashMap<String, Any?>()
            for ((key, value) in owner.context.dataStore.data.first().asMap()) {
                if (key.name in items) values[key.name] = if (value is String) owner.decodeValue(value) else value
            }
            return values
        }
    }
}
