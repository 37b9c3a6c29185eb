/*
 * Judges a remembered push entry (id mapped to the SystemClock.elapsedRealtime it was seen at) as
 * expired once it is older than the retention relative to now. NotificationHelper.handlePush
 * prunes its seen message ids with it before the duplicate check.
 */
package app.util

class ExpiredEntryPredicate(private val now: Long) : (Map.Entry<String, Long>) -> Boolean {
    companion object {
        /**
         * Six hours, the same span CallNotifier remembers handled call events for.
         */
        private const val RETENTION_MS = 6 * 60 * 60 * 1000L
    }

    override fun invoke(entry: Map.Entry<String, Long>): Boolean = now - entry.value > RETENTION_MS
}
