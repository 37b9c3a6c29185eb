/*
 * Keeps the background-video notification in the foreground on the blog_background_media channel,
 * with play/pause and close buttons. The buttons restart this service with MEDIA_TOGGLE or
 * MEDIA_CLOSE; each broadcasts MEDIA_CONTROL_EVENT within the app with the action and the new
 * playing state, which MainActivity's receiver hands to Dart as mediaAction.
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
import app.background.NotificationHelper2

/**
 * Posts and refreshes a foreground media notification whose buttons call back into this same
 * service. Each start reads the title and playing state from its intent and applies the tapped
 * action. It then rebuilds the notification with fresh pending intents that carry the current
 * state, and calls startForeground under one id so the shown notification is replaced. Close
 * broadcasts and stops instead of rebuilding. The service keeps no fields, so all state travels in
 * intent extras.
 */
class MediaForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent == null) return START_NOT_STICKY

    val title = intent.getStringExtra("title").orEmpty().ifBlank { "Видео BLOG" }
    // A missing extra counts as playing, so a plain start shows the pause button.
    var playing = intent.getBooleanExtra("playing", true)
    // The extras carry the state the tapped notification was built with, so a toggle flips it.
    when (intent.action) {
      "app.velrinia.mobile.MEDIA_TOGGLE" -> {
        // Example: the notification was built with playing=true; a tap flips it to false,
        // broadcasts "pause", and rebuilds with the play button.
        playing = !playing
        sendControlBroadcast(if (playing) "play" else "pause", playing)
      }
      "app.velrinia.mobile.MEDIA_CLOSE" -> {
        sendControlBroadcast("close", false)
        // Returning here skips re-posting the notification; onDestroy then removes it.
        stopSelf()
        return START_NOT_STICKY
      }
    }

    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist only from API 26, and one is created only when the lookup returns null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NotificationHelper2.getMediaChannel(manager) == null) {
      manager.createNotificationChannel(
        NotificationHelper2.createMediaChannel().apply { NotificationHelper2.setMediaDescription(this) },
      )
    }

    val launchIntent =
      Intent(this, MainActivity::class.java).apply {
        // NEW_TASK is required when starting an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity.
        this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_NEW_TASK
      }
    val toggleIntent =
      Intent(this, MediaForegroundService::class.java).apply {
        action = "app.velrinia.mobile.MEDIA_TOGGLE"
        putExtra("title", title)
        // These extras are what the next toggle reads and flips, so they must hold the state just
        // shown.
        putExtra("playing", playing)
      }
    val closeIntent =
      Intent(this, MediaForegroundService::class.java).apply {
        action = "app.velrinia.mobile.MEDIA_CLOSE"
      }
    // FLAG_UPDATE_CURRENT makes the already-posted pending intent take the new extras, so the next
    // tap sees the updated playing value.
    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper2.createMediaBuilder(this)
      } else {
        Notification.Builder(this)
      }
    val notification =
      builder
        .setSmallIcon(R.drawable.ic_stat_velrinia)
        .setContentTitle(title)
        .setContentText(if (playing) "Видео воспроизводится" else "Видео на паузе")
        .setCategory(Notification.CATEGORY_TRANSPORT)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(PendingIntent.getActivity(this, 9530, launchIntent, pendingFlags))
        .addAction(
          if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
          if (playing) "Пауза" else "Смотреть",
          PendingIntent.getService(this, 9531, toggleIntent, pendingFlags),
        )
        .addAction(
          android.R.drawable.ic_menu_close_clear_cancel,
          "Закрыть",
          PendingIntent.getService(this, 9532, closeIntent, pendingFlags),
        )
        .build()

    // The foreground service type argument exists only from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(9533, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      startForeground(9533, notification)
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // STOP_FOREGROUND_REMOVE also takes the notification off screen.
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  /** setPackage keeps the broadcast within this app. */
  private fun sendControlBroadcast(action: String, playing: Boolean) {
    sendBroadcast(
      Intent("app.velrinia.mobile.MEDIA_CONTROL_EVENT").apply {
        setPackage(packageName)
        putExtra("action", action)
        putExtra("playing", playing)
      },
    )
  }
}
