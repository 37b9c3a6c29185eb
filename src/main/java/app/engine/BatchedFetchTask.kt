/*
 * Reads the data store's first snapshot once and puts the raw string under key into
 * result.element, undecoded, or null when it is missing.
 */
package app.engine

import app.shared.SettingsLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class BatchedFetchTask(
    private val key: String,
    private val owner: AppHost,
    private val result: Ref.ObjectRef<Any?>,
) {
    suspend fun run() {
        val preferenceKey = SettingsLoader.stringKey(key)
        result.element =
            owner.context.dataStore.data
                .map { preferences -> preferences[preferenceKey] }
                .firstOrNull()
    }
}
