/*
 * Receives a possibly null avatar bitmap and re-posts either an incoming-call notification or a
 * group-chat message notification with it as the large icon, depending on which constructor built
 * the instance. Both constructors pack their inputs into the same untyped fields and set state,
 * and invoke casts them back to the types of the matching branch. Each branch ends by running its
 * follow-up work (onDone or media.invoke()) whether or not anything was re-posted.
 */
package app.background

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import app.velrinia.mobile.MainActivity

// Runs once an avatar bitmap has been loaded and re-posts the matching notification with it.
internal class CallNotificationPoster : (Any?) -> Any {
    /**
     * Chooses the branch in invoke: 0 means call notification, any other value means message
     * notification.
     */
    private val state: Int
    private val source: Any
    private val callId: String
    private val context: Context
    private val title: String
    private val text: String
    private val subText: String?
    private val channelId: String
    /**
     * For state 0, key, extra and callback hold the avatar URL, creation time and completion
     * lambda; otherwise they hold the NotificationKey, MediaFetchTask and Intent.
     */
    private val key: Any?
    private val extra: Any?
    private val callback: Any

    constructor(
        prefs: SharedPreferences,
        callId: String,
        context: Context,
        title: String,
        text: String,
        subText: String?,
        channelId: String,
        profileImageUrl: String?,
        createdAtMillis: Long?,
        onDone: () -> Unit
    ) {
        state = 0
        source = prefs
        this.callId = callId
        this.context = context
        this.title = title
        this.text = text
        this.subText = subText
        this.channelId = channelId
        key = profileImageUrl
        extra = createdAtMillis
        callback = onDone
    }

    /**
     * Sets state to 1, so invoke takes the message-notification branch.
     */
    constructor(
        revision: Revision,
        context: Context,
        notificationKey: NotificationKey,
        media: MediaFetchTask,
        intent: Intent,
        callId: String,
        title: String,
        text: String,
        subText: String?,
        channelId: String
    ) {
        state = 1
        source = revision
        this.context = context
        key = notificationKey
        extra = media
        callback = intent
        this.callId = callId
        this.title = title
        this.text = text
        this.subText = subText
        this.channelId = channelId
    }

    /**
     * Both branches return Unit; the Any result only satisfies the function type.
     */
    override fun invoke(arg: Any?): Any = when (state) {
        0 -> {
            val prefs = source as SharedPreferences
            val profileImageUrl = key as String?
            val createdAtMillis = extra as Long?
            val task = callback as () -> Unit
            val avatar = arg as Bitmap?
            // Only update while the same call is still displayed and has not expired.
            if (avatar != null && prefs.getString("displayed_call_id", "") == callId &&
                prefs.getLong("displayed_call_deadline_ms", 0L) > System.currentTimeMillis()
            ) {
                // The deadline check drops late bitmaps: with a stored deadline of 1000 ms and a
                // current time of 1200 ms, nothing is re-posted. A missing deadline reads as 0 and
                // never passes.
                CallNotifier.showIncomingCallNotification(
                    context = context,
                    title = title,
                    text = text,
                    callId = callId,
                    threadId = subText ?: "",
                    username = channelId,
                    profileImageUrl = profileImageUrl ?: "",
                    createdAtMillis = createdAtMillis,
                    preloadedLargeIcon = avatar
                )
            }
            // Runs even when the bitmap is null or the call no longer matches, so the caller's
            // completion always fires.
            task()
            Unit
        }

        else -> {
            val revision = source as Revision
            val notificationKey = key as NotificationKey
            val media = extra as MediaFetchTask
            val intent = callback as Intent
            val avatar = arg as Bitmap?
            if (avatar != null) {
                // Only proceed if this revision is still the latest one recorded for its key.
                val cache = NotificationHelper.recentIds
                // The cache is read under its own monitor. If revision.sequence is 3 but the cache
                // now holds 4 for that key, a newer notification replaced this one and the bitmap
                // is dropped.
                val isRecent = synchronized(cache) {
                    val cached = cache.revisions[revision.key]
                    cached != null && cached == revision.sequence
                }
                if (isRecent && !MainActivity.isInForeground && NotificationHelper.areNotificationsAllowed(context)) {
                    val notificationId = notificationKey.id
                    val tag = notificationKey.tag
                    // Only refresh a notification that is still showing.
                    val stillActive = runCatching {
                        // Any exception while listing active notifications makes getOrDefault
                        // yield false, so nothing is re-posted.
                        val nm =
                            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        nm.activeNotifications.any {
                            it.id == notificationId && it.tag == tag
                        }
                    }.getOrDefault(false)
                    if (stillActive) {
                        // An exception from re-posting is swallowed, so media.invoke() below
                        // still runs.
                        runCatching {
                            // A null subText is passed as an empty string.
                            NotificationHelper.showNotification(
                                context,
                                intent,
                                notificationKey,
                                callId,
                                title,
                                text,
                                subText ?: "",
                                channelId,
                                avatar,
                                onlyAlertOnce = true
                            )
                        }
                    }
                }
            }
            // Always runs, whatever happened to the avatar or the notification above.
            media.invoke()
            Unit
        }
    }
}
