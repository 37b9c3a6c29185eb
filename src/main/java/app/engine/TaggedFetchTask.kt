/*
 * Reads the data store's first snapshot once, decodes the string stored under key with
 * owner.decodeValue, and leaves it in result.element for the caller to read.
 */
package app.engine

import app.shared.SettingsLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class TaggedFetchTask(
    private val key: String,
    private val owner: AppHost,
    private val result: Ref.ObjectRef<Any?>,
) {
    suspend fun run() {
        val preferenceKey = SettingsLoader.stringKey(key)
        result.element =
            owner.context.dataStore.data
                .map { preferences -> owner.decodeValue(preferences[preferenceKey]) }
                .firstOrNull()
    }
}
