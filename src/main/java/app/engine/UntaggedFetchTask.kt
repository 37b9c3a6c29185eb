/*
 * Reads the data store's first snapshot once and puts the boolean stored under key into
 * result.element, or null when the key is absent or the flow is empty.
 */
package app.engine

import app.shared.SettingsLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class UntaggedFetchTask(
    private val key: String,
    private val owner: AppHost,
    private val result: Ref.ObjectRef<Any?>,
) {
    suspend fun run() {
        val preferenceKey = SettingsLoader.booleanKey(key)
        result.element =
            owner.context.dataStore.data
                .map { preferences -> preferences[preferenceKey] }
                .firstOrNull()
    }
}
