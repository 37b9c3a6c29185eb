/*
 * Turns incoming push intents into system notifications. handlePush filters out flagged,
 * unpermitted, uncategorised and duplicate pushes, then either plays only a sound while the
 * activity is in the foreground or posts through showNotification. showNotification builds the
 * notification on one of two channels that ensureChannels creates on demand, and chooses a sticker
 * picture, a messaging style or a plain layout. recentIds is state shared between deliveries and
 * is only touched while synchronized on it; it holds seen message ids and a per-tag revision
 * counter. Every exit from handlePush either calls task.invoke() or hands task to
 * CallNotificationPoster for a later avatar load.
 */
package app.background

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import app.velrinia.mobile.MainActivity
import app.velrinia.mobile.R
import app.util.ExpiredEntryPredicate

object NotificationHelper {
    /**
     * Shared across push deliveries; every read and write in handlePush happens inside
     * synchronized(recentIds).
     */
    val recentIds = RecentNotificationCache()

    val stickerPattern =
        Regex("""asset://(assets/stickers/blog_(?:default|original)/[a-z0-9_-]+\.png)""")

    /**
     * A push counts as a direct message only when its category is in this set and its kind is in
     * dmCategories; a category in this set alone is enough to select CATEGORY_MESSAGE.
     */
    val chatCategories = setOf("chats", "messages")
    val dmCategories = setOf("dm_message", "dm_reaction")
    /**
     * Extras are lowercased before this check, so "TRUE" or "On" count as true, while a missing
     * extra counts as false.
     */
    val truthyValues = setOf("1", "true", "yes", "on")

    /**
     * String extras copied from the push intent onto the activity intent; keys missing from the
     * push are skipped rather than set to null.
     */
    val passthroughExtras =
        listOf(
            "notification_id",
            "thread_id",
            "object_id",
            "object_type",
            "category",
            "kind",
            "action",
            "update_channel",
            "target_build",
            "target_version",
            "url",
            "tag",
            "sender_username",
            "sender_display_name",
            "silent",
        )

    /**
     * Each channel is created only when missing, so a channel that already exists keeps its
     * current settings. Before O there are no channels, and showNotification sets sound and
     * vibration on each notification instead.
     */
    fun ensureChannels(manager: NotificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (manager.getNotificationChannel("blog_updates_v2") == null) {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audio =
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            val channel =
                NotificationChannel(
                    "blog_updates_v2",
                    "Blog updates",
                    NotificationManager.IMPORTANCE_HIGH,
                )
            channel.description = "Social actions and private chat alerts"
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.enableVibration(true)
            // Timings in milliseconds: no delay, 180 on, 120 off, 180 on. The pre-O path in
            // showNotification uses the same pattern.
            channel.vibrationPattern = longArrayOf(0, 180, 120, 180)
            channel.setSound(soundUri, audio)
            manager.createNotificationChannel(channel)
        }
        if (manager.getNotificationChannel("blog_updates_silent_v2") == null) {
            val channel =
                NotificationChannel(
                    "blog_updates_silent_v2",
                    "Blog silent alerts",
                    NotificationManager.IMPORTANCE_LOW,
                )
            channel.description = "Silent social actions"
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.enableVibration(false)
            // Low importance with no sound or vibration; showNotification picks this channel for
            // pushes marked silent.
            channel.setSound(null, null)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * On Android 13 and later, a missing runtime notification permission returns false before the
     * manager's own enabled switch is checked.
     */
    fun areNotificationsAllowed(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return manager.areNotificationsEnabled()
    }

    /**
     * key supplies both the tag and the id passed to notify, so a later call with the same key
     * replaces the shown notification instead of adding a new one.
     */
    fun showNotification(
        context: Context,
        intent: Intent,
        key: NotificationKey,
        category: String,
        kind: String,
        displayName: String,
        actorUsername: String,
        body: String,
        largeIconBitmap: Bitmap,
        onlyAlertOnce: Boolean,
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannels(manager)
        val tag = key.tag
        val notificationId = key.id
        val openIntent =
            Intent(context, MainActivity::class.java).apply {
                action = "app.velrinia.mobile.PUSH_OPEN"
                // The per-tag data URI makes intents for different tags differ in PendingIntent
                // matching, not only by request code.
                data =
                    Uri.Builder()
                        .scheme("blog-notification")
                        .authority("open")
                        .appendPath(tag)
                        .build()
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("push_intent_secret", CallNotifier.privateActions.getIntentSecret(context))
                passthroughExtras.forEach { extraKey ->
                    intent.getStringExtra(extraKey)?.let { putExtra(extraKey, it) }
                }
            }
        // The request code is the notification id; FLAG_UPDATE_CURRENT lets a repeat post for the
        // same key refresh the extras of the existing PendingIntent.
        val openPending =
            PendingIntent.getActivity(
                context,
                notificationId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val isSilent = truthyValues.contains(intent.getStringExtra("silent").orEmpty().lowercase())
        // Example: category "chats" with kind "dm_reaction" is a DM. Category "chats" with kind
        // "like" is not a DM, but it still gets CATEGORY_MESSAGE below.
        val isDm = category in chatCategories && kind in dmCategories
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, if (isSilent) "blog_updates_silent_v2" else "blog_updates_v2")
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
        // Direct messages always use displayName as the title. Other pushes prefer a non-blank
        // title extra and fall back to displayName.
        val contentTitle = if (isDm) displayName else intent.getStringExtra("title")?.takeUnless(String?::isNullOrBlank) ?: displayName
        builder
            .setSmallIcon(R.drawable.ic_stat_velrinia)
            .setContentTitle(contentTitle)
            .setContentText(body)
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(onlyAlertOnce)
            .setCategory(if (category in chatCategories) Notification.CATEGORY_MESSAGE else Notification.CATEGORY_SOCIAL)
            .setPriority(Notification.PRIORITY_HIGH)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
        // On P and later a DM carries the avatar as the sender Person's icon in MessagingStyle, so
        // the large icon is set only for non-DMs or for older devices.
        if (!isDm || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            builder.setLargeIcon(largeIconBitmap)
        }
        // Before O there are no channels, so sound and vibration go on the builder and mirror the
        // loud and silent channel setups.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (isSilent) {
                builder.setSound(null)
                builder.setVibrate(null)
            } else {
                builder
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(longArrayOf(0, 180, 120, 180))
            }
        }
        // Sticker DM notification: show sticker as BigPicture.
        val stickerAsset = if (isDm) intent.getStringExtra("sticker_asset").orEmpty() else ""
        // For non-DMs stickerAsset is empty, which the pattern cannot match, so only DMs can show
        // a sticker.
        val stickerMatch = stickerPattern.matchEntire(stickerAsset)
        val stickerBitmap =
            if (stickerMatch != null) {
                val path = "flutter_assets/" + stickerMatch.groupValues[1]
                // A missing asset or a failed decode yields null instead of an exception, and the
                // DM then falls back to the messaging style. inSampleSize 2 decodes at half width
                // and height, which is a quarter of the pixels.
                runCatching {
                    context.assets.open(path).use { stream ->
                        val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
                        BitmapFactory.decodeStream(stream, null, opts)
                    }
                }.getOrNull()
            } else null
        if (stickerBitmap != null) {
            // A non-blank group_title replaces the content title for sticker notifications;
            // otherwise the title chosen above is kept.
            val groupTitle = intent.getStringExtra("group_title")?.takeUnless(String?::isNullOrBlank) ?: contentTitle
            val bigPic = Notification.BigPictureStyle().bigPicture(stickerBitmap).setBigContentTitle(groupTitle)
            // Showing the picture while collapsed and giving it a content description both need
            // API level S or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                bigPic.showBigPictureWhenCollapsed(true)
                bigPic.setContentDescription(body)
            }
            builder.setContentTitle(groupTitle).setStyle(bigPic)
        } else if (isDm && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The sender key falls back to the notification tag when the username is blank, so the
            // conversation still gets a stable Person identity.
            val sender =
                Person.Builder()
                    .setName(displayName)
                    .setKey(actorUsername.ifBlank { tag })
                    .setIcon(Icon.createWithBitmap(largeIconBitmap))
                    .setImportant(true)
                    .build()
            // MessagingStyle needs the local user as a Person; here that user has the fixed key
            // "me".
            val self =
                Person.Builder()
                    .setName("\u042f")
                    .setKey("me")
                    .build()
            val style =
                Notification.MessagingStyle(self)
                    .addMessage(
                        Notification.MessagingStyle.Message(body, System.currentTimeMillis(), sender),
                    )
            // Group mode applies only when is_group is truthy. A blank or missing group_title
            // leaves the conversation title unset but still marks the conversation as a group.
            val isGroup = intent.getStringExtra("is_group").orEmpty().lowercase()
            if (isGroup in truthyValues) {
                intent.getStringExtra("group_title")?.takeUnless(String?::isNullOrBlank)?.let {
                    style.setConversationTitle(it)
                }
                style.setGroupConversation(true)
            }
            builder.setStyle(style)
        }
        // The tag is cut to 120 characters, the same cut handlePush applies to its key, so both
        // refer to the same notification.
        manager.notify(tag.take(120), notificationId, builder.build())
    }

    /**
     * Processes one push intent. task.invoke() runs on each early return, and the final branch
     * either runs it or passes task to the avatar callback.
     */
    fun handlePush(
        context: Context,
        intent: Intent,
        task: MediaFetchTask,
    ) {
        // Skip pushes that carry the FCM notification flag.
        if (intent.getStringExtra("gcm.n.e") == "1" || intent.getStringExtra("gcm.notification.e") == "1") {
            task.invoke()
            return
        }

        // Returning here happens before the message id is recorded, so if the same push is
        // delivered again after notifications are allowed, it is not treated as a duplicate.
        if (!areNotificationsAllowed(context)) {
            task.invoke()
            return
        }
        val category = intent.getStringExtra("category").orEmpty().lowercase()
        val kind = intent.getStringExtra("kind").orEmpty().lowercase()
        // Pushes with neither a category nor a kind are not displayed.
        if (category.isBlank() && kind.isBlank()) {
            task.invoke()
            return
        }
        val actorUsername = intent.getStringExtra("sender_username") ?: intent.getStringExtra("actor_username")
        val title = intent.getStringExtra("title").orEmpty()
        // sender_* extras take precedence over actor_* extras for the name, and later for the
        // avatar; AvatarLoader picks the displayed name from these values and the title.
        val displayName =
            AvatarLoader.pickDisplayName(
                intent.getStringExtra("sender_display_name") ?: intent.getStringExtra("actor_display_name"),
                title,
                actorUsername,
            )
        // A blank or missing body falls back to a fixed text.
        val body = intent.getStringExtra("body")?.takeUnless(String?::isNullOrBlank) ?: "Новое событие в BLOG"
        val avatarUrl =
            intent.getStringExtra("sender_avatar_url")
                ?.takeUnless(String?::isNullOrBlank)
                ?: intent.getStringExtra("actor_avatar_url").orEmpty()
        // The first non-blank value of thread_id, notification_id, tag and object_id identifies
        // the notification, so pushes that share a thread replace each other; displayName is the
        // last resort.
        val stableKey =
            intent.getStringExtra("thread_id")?.takeUnless(String?::isNullOrBlank)
                ?: intent.getStringExtra("notification_id")?.takeUnless(String?::isNullOrBlank)
                ?: intent.getStringExtra("tag")?.takeUnless(String?::isNullOrBlank)
                ?: intent.getStringExtra("object_id")?.takeUnless(String?::isNullOrBlank)
                ?: displayName
        val tag = stableKey.take(120)
        // Ids fall in 310000..375535: only the low 16 bits of the hash are kept and the base is
        // added. Example: "abc" hashes to 96354, masking gives 30818, and the id is 340818.
        val notificationKey = NotificationKey(tag, 310000 + (stableKey.hashCode() and 0xFFFF))
        val messageId =
            intent.getStringExtra("google.message_id")
                ?: intent.getStringExtra("message_id")
                ?: ""
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect when seen
        // message ids expire.
        val now = SystemClock.elapsedRealtime()
        // Drops repeated message ids and bumps the revision of this notification tag.
        val deliveryKey: Revision? =
            synchronized(recentIds) {
                // Entries that ExpiredEntryPredicate judges expired relative to now are pruned
                // before the duplicate check.
                recentIds.seenMessages.entries.removeAll(ExpiredEntryPredicate(now))
                // A blank message id is never recorded and never counts as a duplicate, so such
                // pushes are not dropped here.
                if (!messageId.isBlank() && recentIds.seenMessages.containsKey(messageId)) {
                    null
                } else {
                    if (!messageId.isBlank()) {
                        recentIds.seenMessages[messageId] = now
                    }
                    // Caps the seen-id map at 256 entries by removing the first key in iteration
                    // order.
                    while (recentIds.seenMessages.size > 256) {
                        recentIds.seenMessages.remove(recentIds.seenMessages.keys.first())
                    }
                    // Each accepted push gets a new global revision. The tag is removed before it
                    // is reinserted so that it is stored as a fresh entry, and the revision map is
                    // also capped at 256 by dropping first keys.
                    recentIds.revision += 1L
                    recentIds.revisions.remove(tag)
                    recentIds.revisions[tag] = recentIds.revision
                    while (recentIds.revisions.size > 256) {
                        recentIds.revisions.remove(recentIds.revisions.keys.first())
                    }
                    // This revision and tag go to the avatar callback below, so it can refer to
                    // this exact delivery.
                    Revision(recentIds.revision, tag)
                }
            }
        // null means the message id was already seen, so the push is dropped without showing
        // anything.
        if (deliveryKey == null) {
            task.invoke()
            return
        }
        val isSilent = truthyValues.contains(intent.getStringExtra("silent").orEmpty().lowercase())
        // While the activity is in the foreground no notification is posted, only the alert sound
        // plays. runCatching keeps any audio failure from skipping task.invoke().
        if (MainActivity.isInForeground) {
            runCatching {
                if (!isSilent && areNotificationsAllowed(context)) {
                    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    ensureChannels(manager)
                    val channel =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            manager.getNotificationChannel("blog_updates_v2")
                        } else {
                            null
                        }
                    // On O and later the sound plays only if the loud channel still has at least
                    // default importance, so lowering that channel silences it here too. Before O
                    // the sound always plays.
                    val soundPermitted =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            channel != null && channel.importance >= NotificationManager.IMPORTANCE_DEFAULT
                        } else {
                            true
                        }
                    if (soundPermitted) {
                        // On O and later the channel's own sound is used, so a user-changed
                        // channel sound is honored, and a channel without sound plays nothing.
                        val soundUri =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                channel?.sound
                            } else {
                                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            }
                        if (soundUri != null) {
                            RingtoneManager.getRingtone(context.applicationContext, soundUri)
                                ?.apply {
                                    // Uses the channel's audio attributes when available,
                                    // otherwise the same notification attributes used when the
                                    // channel is created.
                                    audioAttributes =
                                        channel?.audioAttributes
                                            ?: AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                .build()
                                }
                                ?.play()
                        }
                    }
                }
            }
            task.invoke()
            return
        }
        // The first post uses a cached avatar if one exists and the placeholder otherwise, so it
        // does not wait for loadAvatar.
        val fallbackAvatar = AvatarLoader.createPlaceholder(displayName)
        val cachedAvatar = AvatarLoader.loadCachedAvatar(context, avatarUrl)
        val initialAvatar = cachedAvatar ?: fallbackAvatar
        showNotification(
            context,
            intent,
            notificationKey,
            category,
            kind,
            displayName,
            actorUsername.orEmpty(),
            body,
            initialAvatar,
            onlyAlertOnce = false,
        )
        // The identity comparison shows that the placeholder was used. Only then, and only with a
        // URL present, is the avatar fetched, with task handed to CallNotificationPoster along
        // with deliveryKey and everything needed to post again.
        if (!avatarUrl.isBlank() && initialAvatar === fallbackAvatar) {
            AvatarLoader.loadAvatar(
                context,
                avatarUrl,
                CallNotificationPoster(
                    deliveryKey,
                    context,
                    notificationKey,
                    task,
                    intent,
                    category,
                    kind,
                    displayName,
                    actorUsername,
                    body,
                ),
            )
        } else {
            // A cached avatar was used or there is no URL, so the posted notification is final and
            // task runs now.
            task.invoke()
        }
    }
}
