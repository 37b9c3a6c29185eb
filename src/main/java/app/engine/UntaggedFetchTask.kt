/*
 * Reads the data store's first snapshot once and puts the boolean stored under sessionKey into
 * callback.element, or null when the key is absent or the flow is empty.
 */
package app.engine

import app.shared.SettingsLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class UntaggedFetchTask(
    private val sessionKey: String,
    private val owner: AppHost,
    private val callback: Ref.ObjectRef<Any?>,
) {
    suspend fun run() {
        val state = SettingsLoader.booleanKey(sessionKey)
        callback.element =
            owner.context.dataStore.data
                .map { preferences -> preferences[state] }
                .firstOrNull()
    }
}
