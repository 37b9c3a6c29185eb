/*
 * State that NotificationHelper.handlePush shares between push deliveries, always used while
 * synchronized on the instance: seen message ids with the elapsedRealtime they arrived at, a global
 * revision counter, and the latest revision per notification tag. Both maps keep insertion order,
 * so their first key is the oldest one when they are capped.
 */
package app.background

class RecentNotificationCache {
    val seenMessages = LinkedHashMap<String, Long>()
    var revision = 0L
    val revisions = LinkedHashMap<String, Long>()
}
