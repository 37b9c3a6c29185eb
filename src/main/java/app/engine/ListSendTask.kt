/*
 * Suspends while AppHost.processList handles items for owner, returning its result.
 */
package app.engine

class ListSendTask(private val owner: AppHost, private val items: List<Any?>) {
    suspend fun run(): Any? = AppHost.processList(owner, items)
}
