// Stand-in for Jetpack DataStore's DataStore: a store whose data is read as a Flow and changed by
// updateData.
package androidx.datastore.core

import kotlinx.coroutines.flow.Flow

interface DataStore<T> {
    val data: Flow<T>

    suspend fun updateData(transform: suspend (t: T) -> T): T
}
