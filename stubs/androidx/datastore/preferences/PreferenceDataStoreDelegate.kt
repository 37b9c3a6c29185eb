// Stand-in for Jetpack DataStore Preferences' preferencesDataStore delegate and its file-backed
// store: the preferences of one name live in files/datastore/<name>.preferences_json as a JSON
// object of strings and booleans, read for each collection of data and rewritten by each update.
package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    ReadOnlyProperty { context, _ ->
        PreferencesFileStore(File(context.applicationContext.filesDir, "datastore/$name.preferences_json"))
    }

internal class PreferencesFileStore(private val file: File) : DataStore<Preferences> {
    override val data: Flow<Preferences> = flow { emit(read()) }

    override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences): Preferences =
        lock.withLock {
            val updated = transform(read())
            val json = JSONObject()
            for ((key, value) in updated.asMap()) json.put(key.name, value)
            file.parentFile?.mkdirs()
            file.writeText(json.toString())
            updated
        }

    private fun read(): Preferences {
        val values = MutablePreferences(LinkedHashMap())
        if (!file.exists()) return values
        val json = JSONObject(file.readText())
        for (name in json.keys()) values[Preferences.Key(name)] = json.get(name)
        return values
    }

    private companion object {
        val lock = Mutex()
    }
}
