/*
 * The typed DataStore keys the settings tasks read under.
 */
package app.shared

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object SettingsLoader {
    fun stringKey(name: String): Preferences.Key<String> = stringPreferencesKey(name)

    fun booleanKey(name: String): Preferences.Key<Boolean> = booleanPreferencesKey(name)
}
