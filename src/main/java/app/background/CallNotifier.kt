/*
 * Builds, posts and cancels the single incoming-call notification, and keeps the small persistent
 * state that decides whether a call may still ring. showIncomingCallNotification first asks
 * canStartCall, then works out a ring deadline and records the displayed call id and deadline in
 * preferences. It builds open, answer and decline PendingIntents through createActionIntent and
 * posts under one fixed notification id. Instances differ only by kind, which picks the
 * preferences file used for the intent secret and pending actions. The companion's wakeLock and
 * ownerCallId are shared by every instance, and tryReleaseCallLock and releaseWakeLockUnlocked
 * read and reset them.
 */
package app.background

import android.Manifest
import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager

import app.velrinia.mobile.CallForegroundService
import app.velrinia.mobile.MainActivity
import app.velrinia.mobile.R

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class CallNotifier(val kind: Int) {

    companion object {
        private const val PRIVATE_PREFS = "blog_private_actions"
        private const val LIVE_PRIVATE_PREFS = "blog_private_live_actions"
        private const val PENDING_CALL_ID_KEY = "pending_call_id"
        private const val PENDING_THREAD_ID_KEY = "pending_thread_id"
        private const val PENDING_USERNAME_KEY = "pending_username"
        private const val PENDING_ACTION_KEY = "pending_action"
        private const val PENDING_EVENT_ID_KEY = "pending_event_id"
        private const val PENDING_DIRECTION_KEY = "pending_direction"
        private const val PENDING_CREATED_AT_KEY = "pending_created_at"
        private const val INTENT_SECRET_KEY = "call_intent_secret"
        private const val HANDLED_EVENT_PREFIX = "handled_call_event_"
        private const val TERMINAL_CALL_PREFIX = "terminal_call_"
        /**
         * Six hours: how long handled event ids and terminated call ids are remembered, and so how
         * long a terminated call stays blocked.
         */
        private const val HANDLED_EVENT_RETENTION_MS = 6 * 60 * 60 * 1000L
        private const val MAX_HANDLED_EVENTS = 128
        /**
         * Ring window: a call counts as live for 75 s after its creation time, both in
         * canStartCall and in the notification's deadline.
         */
        private const val CALL_TTL_MS = 75_000L
        /**
         * Tolerance for creation times slightly ahead of this device's clock.
         */
        private const val MAX_FUTURE_SKEW_MS = 5_000L

        private const val CALL_NOTIFICATION_STATE_PREFS = "blog_call_notification_state"
        private const val DISPLAYED_CALL_ID_KEY = "displayed_call_id"
        private const val DISPLAYED_CALL_DEADLINE_MS_KEY = "displayed_call_deadline_ms"

        private const val CALL_REQUEST_OPEN = 240613
        private const val CALL_REQUEST_ANSWER = 240614
        private const val CALL_REQUEST_DECLINE = 240615

        /**
         * Shared by all instances; it is cleared together with ownerCallId in
         * releaseWakeLockUnlocked.
         */
        var wakeLock: PowerManager.WakeLock? = null

        /**
         * Call id that owns wakeLock; a non-forced release must name exactly this id.
         */
        var ownerCallId: String = ""

        /**
         * kind 1 selects PRIVATE_PREFS for the secret and pending call action; every other kind,
         * including 0 and 3, selects LIVE_PRIVATE_PREFS.
         */
        val liveActions = CallNotifier(0)
        val privateActions = CallNotifier(1)

        val fallbackActions = CallNotifier(3)

        /**
         * Unless force is set, cancels only when callId matches the stored displayed call, so a
         * late cancel for an older call cannot remove a newer call's notification; it also clears
         * the stored id and deadline.
         */
        fun cancelCallNotification(context: Context, callId: String, force: Boolean) {
            val callPrefs = context.getSharedPreferences(CALL_NOTIFICATION_STATE_PREFS, Context.MODE_PRIVATE)
            val displayedCallId = callPrefs.getString(DISPLAYED_CALL_ID_KEY, "") ?: ""
            if (!force && (callId.isBlank() || displayedCallId.isBlank() || callId != displayedCallId)) {
                return
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(20240613)

            callPrefs.edit()
                .remove(DISPLAYED_CALL_ID_KEY)
                .remove(DISPLAYED_CALL_DEADLINE_MS_KEY)
                .apply()
        }

        /**
         * Passes a blank event id, so only the call id is compared; a blank callId accepts any
         * pending action. Returns true when nothing is pending, or when the matching action was
         * consumed.
         */
        fun checkCallAction(context: Context, callId: String = ""): Boolean {
            return privateActions.consumePendingAction(context, callId, "")
        }

        /**
         * Non-forced, so the wake lock is released only when callId equals ownerCallId.
         */
        fun releaseCallLock(callId: String) {
            liveActions.tryReleaseCallLock(callId, force = false)
        }

        /**
         * Returns epoch milliseconds, or null when the value is blank or fits neither form.
         */
        fun parseTimestampMillis(value: String?): Long? {
            val rawValue = value?.trim().orEmpty()
            if (rawValue.isEmpty()) return null

            // Plain numbers below 10^11 are taken as seconds, larger ones as milliseconds.
            rawValue.toLongOrNull()?.let { numeric ->
                return if (numeric in 1..99_999_999_999L) numeric * 1000L else numeric
            }

            // Cut fractional seconds down to milliseconds so SimpleDateFormat can parse them.
            val normalizedValue = rawValue.replace(
                Regex("(\\.\\d{3})\\d+(?=Z|[+-]\\d{2}:\\d{2}$)"),
                "$1"
            )
            // The pattern with milliseconds is tried first, then the one without; the first
            // successful parse is returned.
            val patterns = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"
            )
            for (pattern in patterns) {
                try {
                    // A new formatter per attempt, since SimpleDateFormat is not thread-safe;
                    // strict parsing rejects out-of-range fields, and the UTC zone only matters
                    // when the text carries no offset.
                    val formatter = SimpleDateFormat(pattern, Locale.US).apply {
                        isLenient = false
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    formatter.parse(normalizedValue)?.time?.let { return it }
                } catch (_: Exception) {}
            }
            return null
        }

        /**
         * Every early exit still calls task, so the caller's continuation always runs exactly
         * once, either here or after the avatar load.
         */
        fun showIncomingCallNotification(
            context: Context,
            title: String,
            text: String,
            callId: String,
            threadId: String,
            username: String,
            profileImageUrl: String,
            createdAtMillis: Long?,
            preloadedLargeIcon: Bitmap? = null,
            allowFullScreen: Boolean = true,
            task: () -> Unit = {}
        ) {
            if (callId.isBlank()) {
                task()
                return
            }
            // Rejects calls that are too old, too far in the future, or recently marked
            // terminated.
            if (!privateActions.canStartCall(context, callId, createdAtMillis)) {
                task()
                return
            }
            // On Android 13 and later, posting without the notification permission would show
            // nothing, so the call is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                task()
                return
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val callPrefs = context.getSharedPreferences(CALL_NOTIFICATION_STATE_PREFS, Context.MODE_PRIVATE)
            val displayedCallId = callPrefs.getString(DISPLAYED_CALL_ID_KEY, "") ?: ""
            // Re-posting the call already on screen keeps its original deadline, so updates such
            // as a late avatar cannot stretch the ring time.
            val storedDeadlineMillis = if (displayedCallId == callId) {
                callPrefs.getLong(DISPLAYED_CALL_DEADLINE_MS_KEY, 0L)
            } else {
                0L
            }
            val nowMillis = System.currentTimeMillis()
            // Example: createdAt is 30 s ago, giving a deadline 45 s from now and a 45000 ms
            // timeout. A creation time in the future is clamped to now, giving the full 75 s.
            val deadlineMillis = if (storedDeadlineMillis > 0L) {
                storedDeadlineMillis
            } else {
                (createdAtMillis ?: nowMillis).coerceAtMost(nowMillis) + CALL_TTL_MS
            }
            if (deadlineMillis <= nowMillis) {
                task()
                return
            }
            val timeoutMillis = (deadlineMillis - nowMillis).coerceAtLeast(1L)
            // The placeholder is kept in its own variable so the identity check near the end can
            // tell whether a real avatar was found.
            val fallbackIcon = AvatarLoader.createPlaceholder(title)
            val largeIcon = preloadedLargeIcon
                ?: AvatarLoader.loadCachedAvatar(context, profileImageUrl)
                ?: fallbackIcon

            // The channel must exist before posting on Android 8 and later.
            ensureCallChannel(notificationManager)

            // Each intent targets the same activity but carries a different call_action, so one
            // notification offers three distinct actions.
            val openIntent = createActionIntent(context, "app.velrinia.mobile.CALL", callId, threadId, username, "open", CALL_REQUEST_OPEN)
            val answerIntent = createActionIntent(context, "app.velrinia.mobile.CALL_ANSWER", callId, threadId, username, "answer", CALL_REQUEST_ANSWER)
            val declineIntent = createActionIntent(context, "app.velrinia.mobile.CALL_DECLINE", callId, threadId, username, "decline", CALL_REQUEST_DECLINE)

            // Below Android 8 sound and vibration are set on the builder, because channels do not
            // exist there.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper2.createCallsBuilder(context)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    .setVibrate(longArrayOf(0, 700, 450, 700))
            }

            builder
                .setSmallIcon(R.drawable.ic_stat_blogterium)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(openIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)

            // From Android 8 the system removes the notification itself once the remaining ring
            // time runs out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                NotificationHelper2.setTimeoutAfter(builder, timeoutMillis)
            }

            // Android 12 and later gets the platform call style with answer and decline buttons;
            // older versions get two plain actions with the Russian labels for answer and decline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val caller = NotificationFactory.markImportant(
                    NotificationFactory.createPersonBuilder()
                        .setName(title)
                        .setKey(username.ifBlank { callId })
                        .setIcon(Icon.createWithBitmap(largeIcon))
                ).build()
                builder.setStyle(Notification.CallStyle.forIncomingCall(caller, declineIntent, answerIntent))
            } else {
                @Suppress("DEPRECATION")
                builder
                    .addAction(android.R.drawable.sym_action_call, "Ответить", answerIntent)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отклонить", declineIntent)
            }

            // From Android 14 full-screen intents need a permission the user can revoke, so they
            // are used only when canUseFullScreenIntent allows them.
            if (allowFullScreen && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || notificationManager.canUseFullScreenIntent())) {
                builder.setFullScreenIntent(openIntent, true)
            }

            // commit writes synchronously before notify, so cancelCallNotification and a later
            // re-post see this call as the displayed one.
            callPrefs.edit()
                .putString(DISPLAYED_CALL_ID_KEY, callId)
                .putLong(DISPLAYED_CALL_DEADLINE_MS_KEY, deadlineMillis)
                .commit()

            val notification = builder.build()
            // FLAG_INSISTENT repeats the alert sound until the notification is cancelled or the
            // user responds.
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
            if (displayedCallId == callId) {
                // Re-posting the same call should not alert again.
                notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE
            }

            notificationManager.notify(20240613, notification)

            // The avatar is fetched in the background only when the placeholder had to be used and
            // a URL exists; that path receives task instead of it running here.
            if (preloadedLargeIcon != null || profileImageUrl.isBlank() || largeIcon !== fallbackIcon) {
                task()
            } else {
                AvatarLoader.loadAvatar(
                    context,
                    profileImageUrl,
                    CallNotificationPoster(
                        callPrefs,
                        callId,
                        context,
                        title,
                        text,
                        threadId,
                        username,
                        profileImageUrl,
                        createdAtMillis,
                        task
                    )
                )
            }
        }

        /**
         * Creates the PendingIntent that opens MainActivity with the call details and the kind-1
         * intent secret as extras.
         */
        fun createActionIntent(context: Context, action: String, callId: String, threadId: String, username: String, callAction: String, requestCode: Int): PendingIntent {
            val eventId = buildEventKey(callId, callAction)
            val activityIntent = Intent(context, MainActivity::class.java).apply {
                setAction(action)
                // From Android 10 the identifier takes part in intent matching, so intents for
                // different calls or actions are never merged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setIdentifier(eventId)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("call_id", callId)
                putExtra("thread_id", threadId)
                putExtra("username", username)
                putExtra("call_action", callAction)
                putExtra("call_event_id", eventId)
                putExtra("direction", "incoming")
                putExtra("incoming", true)
                putExtra("call_intent_secret", privateActions.getIntentSecret(context))
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent;
            // FLAG_IMMUTABLE keeps other apps from changing them.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // On API 35 and later the creator must opt in to allow the activity start from the
            // background.
            val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ActivityOptions.makeBasic().apply { setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED) }.toBundle()
            } else null
            // Mixing in the event key's hash gives each call and action its own request code, so
            // PendingIntents for different calls stay separate.
            val pendingRequestCode = requestCode xor eventId.hashCode()
            return PendingIntent.getActivity(context, pendingRequestCode, activityIntent, flags, options)
        }

        /**
         * Example: " abc " with " Answer " gives "abc:answer"; a blank action gives "abc:open"; a
         * blank call id gives "" whatever the action is.
         */
        fun buildEventKey(callId: String, action: String): String {
            val normalizedCallId = callId.trim()
            val normalizedAction = action.trim().lowercase(Locale.ROOT).ifBlank { "open" }
            if (normalizedCallId.isEmpty()) return ""
            return "$normalizedCallId:$normalizedAction"
        }

        fun ensureCallChannel(notificationManager: NotificationManager) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            // A channel's sound and vibration cannot be changed by the app once it is created, so
            // an existing channel is left alone.
            if (NotificationHelper2.getCallChannel(notificationManager) != null) return
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            NotificationHelper2.noop()
            val channel = NotificationHelper2.createCallChannel()
            NotificationHelper2.setCallDescription(channel)
            NotificationHelper2.setPrivateVisibility(channel)
            NotificationHelper2.setCallVibration(channel)
            // Set after setCallVibration, so this pattern is the one the channel is created with.
            channel.vibrationPattern = longArrayOf(0, 700, 450, 700)
            channel.setSound(soundUri, attrs)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * force releases unconditionally; otherwise the trimmed id must be non-blank and equal
     * ownerCallId, and a blank id returns false.
     */
    @Synchronized
    fun tryReleaseCallLock(callId: String, force: Boolean): Boolean {
        val normalizedCallId = callId.trim()
        if (!force && normalizedCallId.isNotEmpty() && normalizedCallId != ownerCallId) return false
        if (!force && normalizedCallId.isEmpty()) return false
        releaseWakeLockUnlocked()
        return true
    }

    /**
     * Returns a persisted random value, generating it once as two UUIDs (72 characters) and
     * committing it so later calls return the same secret.
     */
    @Synchronized
    fun getIntentSecret(context: Context): String {
        return when (kind) {
            1 -> {
                val prefs = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE)
                    val storedSecret = prefs.getString(INTENT_SECRET_KEY, null)
                    if (!storedSecret.isNullOrBlank()) {
                        storedSecret
                    } else {
                        val generatedSecret = UUID.randomUUID().toString() + UUID.randomUUID().toString()
                        prefs.edit().putString(INTENT_SECRET_KEY, generatedSecret).commit()
                        generatedSecret
                    }
            }
            else -> {
                val prefs = context.getSharedPreferences(LIVE_PRIVATE_PREFS, Context.MODE_PRIVATE)
                    val storedSecret = prefs.getString("live_control_secret", null)
                    if (!storedSecret.isNullOrBlank()) {
                        storedSecret
                    } else {
                        val generatedSecret = UUID.randomUUID().toString() + UUID.randomUUID().toString()
                        prefs.edit().putString("live_control_secret", generatedSecret).commit()
                        generatedSecret
                    }
            }
        }
    }

    /**
     * Returns true when nothing is pending, including expired actions. Returns false on a call id
     * or event id mismatch and leaves the pending action in place; on a match it clears the
     * pending call fields.
     */
    @Synchronized
    fun consumePendingAction(context: Context, requestedCallId: String, requestedEventId: String): Boolean {
        val pendingAction = loadPendingAction(context) ?: return true
        if (requestedCallId.isNotBlank() && pendingAction["callId"] != requestedCallId.trim()) return false
        if (requestedEventId.isNotBlank() && pendingAction["eventId"] != requestedEventId.trim()) return false
        context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE)
            .edit().clearPendingFields().commit()
        return true
    }

    /**
     * True only when the event was marked within the last six hours; an older record is deleted
     * and false is returned.
     */
    @Synchronized
    fun wasEventHandled(context: Context, eventId: String): Boolean {
        val normalized = eventId.trim()
        if (normalized.isEmpty()) return false
        val prefs = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE)
        val key = HANDLED_EVENT_PREFIX + normalized
        val handledAt = prefs.getLong(key, 0L)
        if (handledAt <= 0L) return false
        if (System.currentTimeMillis() - handledAt > HANDLED_EVENT_RETENTION_MS) {
            prefs.edit().remove(key).apply()
            return false
        }
        return true
    }

    /**
     * Records eventId with the current time, pruning first: entries older than six hours are
     * dropped, and only the newest 127 are kept. Example: with 130 fresh entries, indices 127 to
     * 129 are removed, leaving at most 128 after the new one is added.
     */
    @Synchronized
    fun markEventHandled(context: Context, eventId: String) {
        val normalized = eventId.trim()
        if (normalized.isEmpty()) return
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE)
        val staleKeys = prefs.all
            .filterKeys { it.startsWith(HANDLED_EVENT_PREFIX) }
            .mapNotNull { entry ->
                val timestamp = entry.value as? Long
                // Values that are not Long are ignored and are never pruned here.
                timestamp?.let { entry.key to it }
            }
            .sortedByDescending { it.second }
            .mapIndexedNotNull { index, entry ->
                if (now - entry.second > HANDLED_EVENT_RETENTION_MS || index >= MAX_HANDLED_EVENTS - 1) {
                    entry.first
                } else {
                    null
                }
            }
        val editor = prefs.edit()
        for (key in staleKeys) editor.remove(key)
        editor.putLong(HANDLED_EVENT_PREFIX + normalized, now).commit()
    }

    /**
     * Same pruning as markEventHandled under TERMINAL_CALL_PREFIX; canStartCall refuses a call id
     * recorded here for six hours.
     */
    @Synchronized
    fun markCallTerminated(context: Context, callId: String) {
        val normalized = callId.trim()
        if (normalized.isEmpty()) return
        val now = System.currentTimeMillis()
        val preferences = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE)
        val staleKeys = preferences.all
            .filterKeys { it.startsWith(TERMINAL_CALL_PREFIX) }
            .mapNotNull { entry -> (entry.value as? Long)?.let { entry.key to it } }
            .sortedByDescending { it.second }
            .mapIndexedNotNull { index, entry ->
                if (now - entry.second > HANDLED_EVENT_RETENTION_MS || index >= MAX_HANDLED_EVENTS - 1) entry.first else null
            }
        val editor = preferences.edit()
        for (key in staleKeys) editor.remove(key)
        editor.putLong(TERMINAL_CALL_PREFIX + normalized, now).commit()
    }

    /**
     * For kind 1, returns the saved call action as string values, or null if none is saved or it
     * has expired. Other kinds return the live stream action and need action, stream id and event
     * id all to be non-blank.
     */
    @Synchronized
    fun loadPendingAction(context: Context): Map<String, Any>? {
        return when (kind) {
            1 -> {
                val prefs = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE)
                val callId = (prefs.getString(PENDING_CALL_ID_KEY, null).orEmpty()).trim()
                if (callId.isEmpty()) return null
                val createdAt = prefs.getLong(PENDING_CREATED_AT_KEY, 0L)
                val age = System.currentTimeMillis() - createdAt
                // Pending call actions expire after two minutes.
                if (createdAt <= 0L || age < 0L || age >= 120_001L) {
                    prefs.edit().clearPendingFields().commit()
                    return null
                }
                mapOf(
                    "callId" to callId,
                    "createdAtMillis" to createdAt.toString(),
                    "threadId" to prefs.getString(PENDING_THREAD_ID_KEY, "").orEmpty(),
                    "username" to prefs.getString(PENDING_USERNAME_KEY, "").orEmpty(),
                    "action" to prefs.getString(PENDING_ACTION_KEY, "open").orEmpty().ifBlank { "open" },
                    "eventId" to prefs.getString(PENDING_EVENT_ID_KEY, "").orEmpty(),
                    "direction" to prefs.getString(PENDING_DIRECTION_KEY, "").orEmpty()
                )
            }
            else -> {
                val prefs = context.getSharedPreferences(LIVE_PRIVATE_PREFS, Context.MODE_PRIVATE)
                val pendingAction = prefs.getString("pending_action", "").orEmpty()
                val pendingStreamId = prefs.getString("pending_stream_id", "").orEmpty()
                val pendingEventId = prefs.getString("pending_event_id", "").orEmpty()
                // This branch has no expiry and never clears its fields.
                if (pendingAction.isBlank() || pendingStreamId.isBlank() || pendingEventId.isBlank()) return null
                mapOf(
                    "action" to pendingAction,
                    "muted" to prefs.getBoolean("pending_muted", false),
                    "streamId" to pendingStreamId,
                    "eventId" to pendingEventId
                )
            }
        }
    }

    /**
     * The shared fields are reset before releasing, so the lock is forgotten even if release
     * throws; runCatching swallows that error, and a lock no longer held is skipped.
     */
    @Synchronized
    fun releaseWakeLockUnlocked() {
        val localLock = wakeLock
        wakeLock = null
        ownerCallId = ""
        localLock?.takeIf(PowerManager.WakeLock::isHeld)?.runCatching { release() }
    }

    /**
     * Stops the foreground service only when the recorded active call equals eventCallId, so
     * ending an old call cannot stop a newer one; the record is committed away first.
     */
    @Synchronized
    fun stopCallService(context: Context, eventCallId: String) {
        val normalizedEventId = eventCallId.trim()
        if (normalizedEventId.isEmpty()) return

        val preferences = context.getSharedPreferences("blog_active_call_service", Context.MODE_PRIVATE)
        val callId = preferences.getString("active_call_id", "").orEmpty()
        if (callId != normalizedEventId) return

        preferences.edit()
            .remove("active_call_id")
            .remove("active_direction")
            .commit()

        context.stopService(Intent(context, CallForegroundService::class.java))
    }

    /**
     * Example: now = 1,000,000 and createdAt = 900,000 is 100,000 ms old, more than 75,000, so
     * false; more than 5,000 ms ahead is also false. A null createdAt skips the age check.
     */
    @Synchronized
    fun canStartCall(context: Context, callId: String, createdAtMillis: Long?): Boolean {
        val normalizedCallId = callId.trim()
        if (normalizedCallId.isEmpty()) return false

        val now = System.currentTimeMillis()
        if (createdAtMillis != null && (createdAtMillis < now - CALL_TTL_MS || createdAtMillis > now + MAX_FUTURE_SKEW_MS)) {
            return false
        }

        val preferences = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE)
        val key = TERMINAL_CALL_PREFIX + normalizedCallId
        val terminalAt = preferences.getLong(key, 0L)
        if (terminalAt <= 0L) return true
        // A terminal mark older than six hours is deleted and the call is allowed.
        if (now - terminalAt <= HANDLED_EVENT_RETENTION_MS) return false
        preferences.edit().remove(key).apply()
        return true
    }

    /**
     * Removes every pending-call key but does not save; callers must commit.
     */
    private fun SharedPreferences.Editor.clearPendingFields(): SharedPreferences.Editor {
        return remove(PENDING_CALL_ID_KEY)
            .remove(PENDING_THREAD_ID_KEY)
            .remove(PENDING_USERNAME_KEY)
            .remove(PENDING_ACTION_KEY)
            .remove(PENDING_EVENT_ID_KEY)
            .remove(PENDING_DIRECTION_KEY)
            .remove(PENDING_CREATED_AT_KEY)
    }
}
