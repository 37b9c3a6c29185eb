/*
 * Reads the data store's first snapshot once and puts the raw string under sessionKey into
 * callback.element, undecoded, or null when it is missing.
 */
package app.engine

import app.shared.SettingsLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class BatchedFetchTask(
    private val sessionKey: String,
    private val owner: AppHost,
    private val callback: Ref.ObjectRef<Any?>,
) {
    suspend fun run() {
        val state = SettingsLoader.stringKey(sessionKey)
        callback.element =
            owner.context.dataStore.data
                .map { preferences -> preferences[state] }
                .firstOrNull()
    }
}
