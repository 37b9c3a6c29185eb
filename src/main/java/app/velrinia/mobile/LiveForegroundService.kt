/*
 * Keeps a live-broadcast notification in the foreground, with mute and end buttons. Title, stream
 * id, muted and camera persist in "blog_live_background", so an intent that lacks an extra reuses
 * the last stored value. The buttons restart this service with LIVE_MUTE or LIVE_END. Both actions
 * go through dispatchLiveAction, which records a pending action under a random event id,
 * broadcasts it within the app and brings the app forward.
 */
package app.velrinia.mobile

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import app.background.CallNotifier
import app.background.NotificationHelper2
import java.util.Locale
import java.util.UUID

class LiveForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent, as on a system restart, is ignored without stopping the service.
    if (intent == null) return START_NOT_STICKY

    val preferences = getSharedPreferences("blog_live_background", MODE_PRIVATE)
    // Blank strings fall back to stored values. The booleans check hasExtra instead, so an
    // explicit false in the intent overrides the stored value.
    val title = intent.getStringExtra("title").orEmpty().ifBlank {
      preferences.getString("title", "Эфир BLOG").orEmpty()
    }
    val streamId = intent.getStringExtra("stream_id").orEmpty().ifBlank {
      preferences.getString("stream_id", "").orEmpty()
    }
    val camera = if (intent.hasExtra("camera")) {
      intent.getBooleanExtra("camera", true)
    } else {
      preferences.getBoolean("camera", true)
    }
    var muted = if (intent.hasExtra("muted")) {
      intent.getBooleanExtra("muted", false)
    } else {
      preferences.getBoolean("muted", false)
    }

    // Mute negates the stored flag, falling back to the intent-derived value only when nothing is
    // stored. Example: stored muted=false, so a tap gives true, which is written below. End
    // dispatches, stops and returns before any preference write or notification rebuild.
    when (intent.action) {
      "app.velrinia.mobile.LIVE_MUTE" -> {
        muted = !preferences.getBoolean("muted", muted)
        dispatchLiveAction("mute", streamId, muted)
      }
      "app.velrinia.mobile.LIVE_END" -> {
        dispatchLiveAction("end", streamId, true)
        stopSelf()
        return START_NOT_STICKY
      }
    }

    // apply() writes asynchronously; the in-memory values are already visible to the next start.
    preferences.edit()
      .putString("title", title)
      .putString("stream_id", streamId)
      .putBoolean("muted", muted)
      .putBoolean("camera", camera)
      .apply()

    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The live channel is created only when it is missing; an existing one is left as it is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      NotificationHelper2.getLiveChannel(manager) == null
    ) {
      NotificationHelper2.noop()
      manager.createNotificationChannel(
        NotificationHelper2.createLiveChannel().apply {
          NotificationHelper2.setLiveDescription(this)
          NotificationHelper2.setCallVibration(this)
          NotificationHelper2.setLiveSound(this)
          NotificationHelper2.setPrivateVisibility(this)
        },
      )
    }

    // Falls back to MainActivity when the package has no launch intent.
    val launchIntent =
      (packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, MainActivity::class.java)).apply {
        this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_NEW_TASK
      }

    // The muted extra only seeds the value when nothing is stored; the mute branch above reads the
    // preference.
    val muteIntent =
      Intent(this, LiveForegroundService::class.java).apply {
        action = "app.velrinia.mobile.LIVE_MUTE"
        putExtra("title", title)
        putExtra("stream_id", streamId)
        putExtra("muted", muted)
        putExtra("camera", camera)
      }
    val endIntent =
      Intent(this, LiveForegroundService::class.java).apply {
        action = "app.velrinia.mobile.LIVE_END"
        putExtra("stream_id", streamId)
      }

    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper2.createLiveBuilder(this)
      } else {
        Notification.Builder(this)
      }

    // Request codes 9520 to 9522 keep the three PendingIntents separate, and FLAG_UPDATE_CURRENT
    // refreshes the mute intent's extras on each rebuild.
    val notification =
      builder
        // App notification icon.
        .setSmallIcon(R.drawable.ic_stat_velrinia)
        .setContentTitle(title)
        .setContentText(if (muted) "Эфир идёт · микрофон выключен" else "Эфир продолжается")
        .setCategory(Notification.CATEGORY_SERVICE)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(
          PendingIntent.getActivity(
            this,
            9520,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          ),
        )
        .addAction(
          if (muted) android.R.drawable.ic_lock_silent_mode_off else android.R.drawable.ic_lock_silent_mode,
          if (muted) "Включить микрофон" else "Выключить микрофон",
          PendingIntent.getService(
            this,
            9521,
            muteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          ),
        )
        .addAction(
          android.R.drawable.ic_menu_close_clear_cancel,
          "Завершить",
          PendingIntent.getService(
            this,
            9522,
            endIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          ),
        )
        .build()

    // The camera type is added only from Android R; on Q the service declares the microphone type
    // alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val serviceType =
        if (camera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        } else {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
      startForeground(9523, notification, serviceType)
    } else {
      startForeground(9523, notification)
    }

    return START_NOT_STICKY
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  /**
   * Returns before broadcasting when the trimmed stream id is empty or the lowercased action is
   * neither "mute" nor "end". Otherwise it commits the pending action under the
   * CallNotifier.liveActions monitor, then broadcasts the raw action and stream id with the new
   * event id and the live secret. It finally tries to bring the app to the front, ignoring any
   * exception.
   */
  private fun dispatchLiveAction(
    action: String,
    streamId: String,
    muted: Boolean,
  ) {
    val pendingAction =
      synchronized(CallNotifier.liveActions) {
        val normalizedAction = action.trim().lowercase(Locale.ROOT)
        val normalizedStreamId = streamId.trim()
        if (normalizedStreamId.isEmpty() ||
          (normalizedAction != "mute" && normalizedAction != "end")
        ) {
          null
        } else {
          val eventId = UUID.randomUUID().toString()
          getSharedPreferences("blog_private_live_actions", MODE_PRIVATE)
            .edit()
            .putString("pending_action", normalizedAction)
            .putBoolean("pending_muted", muted)
            .putString("pending_stream_id", normalizedStreamId)
            .putString("pending_event_id", eventId)
            .commit()
          mapOf(
            "action" to normalizedAction,
            "muted" to muted,
            "streamId" to normalizedStreamId,
            "eventId" to eventId,
          )
        }
      } ?: return

    sendBroadcast(
      Intent("app.velrinia.mobile.LIVE_CONTROL_EVENT").apply {
        setPackage(packageName)
        putExtra("action", action)
        putExtra("muted", muted)
        putExtra("stream_id", streamId)
        // This is the same event id just stored as pending_event_id, linking the broadcast to its
        // stored entry.
        putExtra("live_control_event_id", pendingAction["eventId"]?.toString().orEmpty())
        putExtra(
          "live_control_secret",
          CallNotifier.liveActions.getIntentSecret(this@LiveForegroundService),
        )
      },
    )

    val launchIntent =
      (packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, MainActivity::class.java)).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_NEW_TASK
      }
    try {
      startActivity(launchIntent)
    } catch (ignored: Exception) {
      // Bringing the app to the front is best effort.
    }
  }
}
