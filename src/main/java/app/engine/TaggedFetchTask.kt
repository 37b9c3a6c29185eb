/*
 * Reads the data store's first snapshot once, decodes the string stored under sessionKey with
 * owner.decodeValue, and leaves the result in callback.element for the caller to read.
 */
package app.engine

import app.shared.SettingsLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class TaggedFetchTask(
    private val sessionKey: String,
    private val owner: AppHost,
    private val callback: Ref.ObjectRef<Any?>,
) {
    suspend fun run() {
        val state = SettingsLoader.stringKey(sessionKey)
        callback.element =
            owner.context.dataStore.data
                .map { preferences -> owner.decodeValue(preferences[state]) }
                .firstOrNull()
    }
}
