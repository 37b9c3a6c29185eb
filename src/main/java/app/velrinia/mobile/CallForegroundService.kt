/*
 * Keeps an ongoing call notification in the foreground for one call, rebuilding it on every start
 * command. Each start must carry the call intent secret from CallNotifier.privateActions and a call
 * id. The call id and direction are then recorded in the "blog_active_call_service" preferences
 * under the CallStateLock monitor, and onDestroy clears them only while they still name this
 * instance's call. The mute and speaker buttons restart this same service with a toggle action,
 * which flips the state, broadcasts a control event and republishes the notification. The open and
 * end buttons launch MainActivity instead.
 */
package app.velrinia.mobile

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import app.background.CallNotifier
import app.background.NotificationHelper2
import java.util.Locale

class CallForegroundService : Service() {

  // Guards the active-call entries in shared preferences.
  companion object CallStateLock

  /**
   * Call id of the last accepted start, empty until then. onDestroy compares its trimmed form with
   * the stored preference, so an instance left from an older call does not wipe a newer call's
   * entry.
   */
  private var activeCallId: String = ""

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Always returns START_NOT_STICKY, so the system does not restart the service with a null intent
   * after killing it. Every path that rejects the intent or fails to go foreground also calls
   * stopSelf(startId), but a stale toggle does so only while this instance holds no call.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing extra becomes an empty string. The start is rejected unless the value equals
    // CallNotifier.privateActions.getIntentSecret, so only intents built with that secret, like the
    // PendingIntents below, reach the notification code.
    val intentSecret = intent?.getStringExtra("call_intent_secret").orEmpty()
    if (intent == null || intentSecret != CallNotifier.privateActions.getIntentSecret(this)) {
      stopSelf(startId)
      return START_NOT_STICKY
    }

    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist only from Android O. A missing call channel is created and fully configured;
    // an existing one is reconfigured and re-registered only when its lockscreen visibility is not
    // VISIBILITY_PRIVATE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val existing = NotificationHelper2.getCallChannel(manager)
      if (existing == null) {
        NotificationHelper2.noop()
        val channel = NotificationHelper2.createCallChannel().apply {
          NotificationHelper2.setCallDescription(this)
          NotificationHelper2.setPrivateVisibility(this)
          NotificationHelper2.setCallSound(this)
          NotificationHelper2.setCallVibration(this)
        }
        manager.createNotificationChannel(channel)
      } else if (existing.lockscreenVisibility != Notification.VISIBILITY_PRIVATE) {
        NotificationHelper2.setPrivateVisibility(existing)
        manager.createNotificationChannel(existing)
      }
    }

    // A blank title or body falls back to fixed text. A blank call id ends the start, because the
    // id keys the stored state, the broadcasts and both kinds of PendingIntent.
    val title = intent.getStringExtra("title")?.takeIf { it.isNotBlank() } ?: "Звонок Blog"
    val body = intent.getStringExtra("body")?.takeIf { it.isNotBlank() } ?: "Звонок идет"
    val callId = intent.getStringExtra("call_id").orEmpty()
    if (callId.isBlank()) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    // Toggle intents come from earlier notification buttons. If the stored active call id no
    // longer equals this trimmed id, for example after onDestroy cleared it, the tap is dropped
    // with no broadcast and no notification update, and an instance holding no call stops again.
    // The read runs under CallStateLock so it cannot interleave with the write below or with
    // onDestroy.
    if (
      (intent.action == "app.velrinia.mobile.CALL_TOGGLE_MUTE" ||
        intent.action == "app.velrinia.mobile.CALL_TOGGLE_SPEAKER") &&
      !synchronized(CallStateLock) {
        val normalisedCallId = callId.trim()
        normalisedCallId.isNotEmpty() &&
          getSharedPreferences("blog_active_call_service", MODE_PRIVATE)
            .getString("active_call_id", "")
            .orEmpty() == normalisedCallId
      }
    ) {
      if (activeCallId.isEmpty()) stopSelf(startId)
      return START_NOT_STICKY
    }
    val threadId = intent.getStringExtra("thread_id").orEmpty()
    val username = intent.getStringExtra("username").orEmpty()
    // Example: a "direction" extra of "INCOMING" becomes "incoming". A value of "unknown", or no
    // such extra, falls back to the boolean "incoming" extra, which defaults to false and so gives
    // "outgoing".
    val direction = intent.getStringExtra("direction")
      ?.lowercase(Locale.ROOT)
      ?.takeIf { it == "incoming" || it == "outgoing" }
      ?: if (intent.getBooleanExtra("incoming", false)) "incoming" else "outgoing"
    val incoming = direction == "incoming"
    activeCallId = callId
    // commit() writes synchronously, so the new active call is stored before any toggle intent for
    // it can be checked above.
    synchronized(CallStateLock) {
      getSharedPreferences("blog_active_call_service", MODE_PRIVATE)
        .edit()
        .putString("active_call_id", callId.trim())
        .putString("active_direction", direction)
        .commit()
    }
    // These extras carry the state as it was when the tapped notification was built. Microphone
    // defaults to true, camera to false.
    var muted = intent.getBooleanExtra("muted", false)
    var speaker = intent.getBooleanExtra("speaker", false)
    val camera = intent.getBooleanExtra("camera", false)
    val microphone = intent.getBooleanExtra("microphone", true)

    // The flipped value is broadcast and also baked into the new button intents, so the next tap
    // flips it back. Example: the extra says muted=false; a mute tap broadcasts muted=true, and
    // the rebuilt mute button then carries muted=true.
    when (intent.action) {
      "app.velrinia.mobile.CALL_TOGGLE_MUTE" -> {
        muted = !muted
        sendControlBroadcast("mute", callId, muted, speaker, intentSecret)
      }

      "app.velrinia.mobile.CALL_TOGGLE_SPEAKER" -> {
        speaker = !speaker
        sendControlBroadcast("speaker", callId, muted, speaker, intentSecret)
      }
    }

    val openIntent =
      createActivityIntent("app.velrinia.mobile.CALL", callId, threadId, username, intentSecret, incoming)
    val closeIntent =
      createActivityIntent("app.velrinia.mobile.CALL_END", callId, threadId, username, intentSecret, incoming)

    // Request codes 21 and 22 keep the two control PendingIntents apart. Their data URIs also
    // differ by action.
    val mutePendingIntent =
      createControlPendingIntent(
        action = "app.velrinia.mobile.CALL_TOGGLE_MUTE",
        callId = callId,
        threadId = threadId,
        username = username,
        title = title,
        body = body,
        intentSecret = intentSecret,
        muted = muted,
        speaker = speaker,
        camera = camera,
        microphone = microphone,
        incoming = incoming,
        requestCode = 21,
      )
    val speakerPendingIntent =
      createControlPendingIntent(
        action = "app.velrinia.mobile.CALL_TOGGLE_SPEAKER",
        callId = callId,
        threadId = threadId,
        username = username,
        title = title,
        body = body,
        intentSecret = intentSecret,
        muted = muted,
        speaker = speaker,
        camera = camera,
        microphone = microphone,
        incoming = incoming,
        requestCode = 22,
      )

    // From Android O the builder comes from NotificationHelper2 for the call channel; older
    // versions use the channel-less constructor.
    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper2.createCallsBuilder(this)
      } else {
        Notification.Builder(this)
      }

    val notification =
      builder
        // App notification icon.
        .setSmallIcon(R.drawable.ic_stat_velrinia)
        .setContentTitle(title)
        .setContentText(body)
        .setCategory(Notification.CATEGORY_CALL)
        .setPriority(Notification.PRIORITY_HIGH)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(openIntent)
        .setOngoing(true)
        .setAutoCancel(false)
        .setWhen(System.currentTimeMillis())
        .setShowWhen(true)
        .addAction(
          if (muted) android.R.drawable.ic_btn_speak_now else android.R.drawable.ic_lock_silent_mode,
          if (muted) "Включить микрофон" else "Выключить микрофон",
          mutePendingIntent
        )
        .addAction(
          android.R.drawable.ic_lock_silent_mode_off,
          if (speaker) "Телефон" else "Динамик",
          speakerPendingIntent
        )
        .addAction(
          android.R.drawable.ic_menu_close_clear_cancel,
          "Завершить",
          closeIntent
        )
        .build()

    // From Android Q the service type is declared: microphone when the call uses it, otherwise
    // media playback, with camera OR-ed in when camera is true.
    val foregroundStarted =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val serviceType =
          if (microphone) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
          }
        val cameraServiceType =
          if (camera) serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else serviceType
        try {
          startForeground(20240614, notification, cameraServiceType)
          true
        } catch (error: RuntimeException) {
          // Without the camera type there is nothing left to drop, so the failure ends the start.
          // Errors are logged only in debuggable builds.
          if (!camera) {
            if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
              android.util.Log.e("BlogCallService", "Unable to publish call foreground service", error)
            }
            false
          } else {
          // Retry without the camera type so the call audio stays in the foreground.
          if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            android.util.Log.w(
              "BlogCallService",
              "Camera foreground type unavailable; retaining call audio",
              error,
            )
          }
          try {
            startForeground(
              20240614,
              notification,
              serviceType,
            )
            true
          } catch (fallbackError: RuntimeException) {
            if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
              android.util.Log.e("BlogCallService", "Unable to retain call foreground service", fallbackError)
            }
            false
          }
          }
        }
      } else {
        // Before Q, startForeground takes no service type.
        try {
          startForeground(20240614, notification)
          true
        } catch (error: RuntimeException) {
          if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            android.util.Log.e("BlogCallService", "Unable to publish call foreground notification", error)
          }
          false
        }
      }
    // The call lock is released through CallNotifier.releaseCallLock only once the service is in the
    // foreground.
    if (!foregroundStarted) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    CallNotifier.releaseCallLock(callId)

    return START_NOT_STICKY
  }

  /**
   * The stored entry is removed only while it still equals this instance's call, so another call's
   * entry survives. The notification is then removed together with the foreground state.
   */
  override fun onDestroy() {
    synchronized(CallStateLock) {
      val normalisedCallId = activeCallId.trim()
      if (normalisedCallId.isNotEmpty()) {
        val preferences = getSharedPreferences("blog_active_call_service", MODE_PRIVATE)
        if ((preferences.getString("active_call_id", "") ?: "") == normalisedCallId) {
          preferences.edit()
            .remove("active_call_id")
            .remove("active_direction")
            .commit()
        }
      }
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  /**
   * setPackage limits the broadcast to this app. It carries the same call intent secret that
   * admitted the start.
   */
  private fun sendControlBroadcast(
    action: String,
    callId: String,
    muted: Boolean,
    speaker: Boolean,
    intentSecret: String,
  ) {
    sendBroadcast(
      Intent("app.velrinia.mobile.CALL_CONTROL_EVENT").apply {
        setPackage(packageName)
        putExtra("action", action)
        putExtra("callId", callId)
        putExtra("muted", muted)
        putExtra("speaker", speaker)
        putExtra("call_intent_secret", intentSecret)
      },
    )
  }

  /**
   * Builds a service intent that returns to onStartCommand with the full call state. Intent
   * matching compares the action and the data URI but not the extras, so the URI path of action
   * and call id keeps PendingIntents for different calls apart. FLAG_UPDATE_CURRENT then replaces
   * the extras of a matching one. Example: request code 21 becomes 240635.
   */
  private fun createControlPendingIntent(
    action: String,
    callId: String,
    threadId: String,
    username: String,
    title: String,
    body: String,
    intentSecret: String,
    muted: Boolean,
    speaker: Boolean,
    camera: Boolean,
    microphone: Boolean,
    incoming: Boolean,
    requestCode: Int,
  ): PendingIntent {
    val serviceIntent =
      Intent(this, CallForegroundService::class.java).apply {
        this.action = action
        data =
          Uri.Builder()
            .scheme("velrinia-call-control")
            .authority(packageName)
            .appendPath(action)
            .appendPath(callId)
            .build()
        putExtra("call_id", callId)
        putExtra("thread_id", threadId)
        putExtra("username", username)
        putExtra("title", title)
        putExtra("body", body)
        putExtra("call_intent_secret", intentSecret)
        putExtra("muted", muted)
        putExtra("speaker", speaker)
        putExtra("camera", camera)
        putExtra("microphone", microphone)
        putExtra("incoming", incoming)
        putExtra("direction", if (incoming) "incoming" else "outgoing")
      }
    return PendingIntent.getService(
      this,
      requestCode + 240_614,
      serviceIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /**
   * The action maps to a callAction: CALL_DECLINE gives "decline", CALL_END gives "end", anything
   * else "open". The event key from buildEventKey goes into the extras and is XOR-ed into the
   * request code, with a different base for CALL_END, so open and end for one call get separate
   * PendingIntents. From Vanilla Ice Cream, the options bundle first allows the background start.
   */
  private fun createActivityIntent(
    action: String,
    callId: String,
    threadId: String,
    username: String,
    intentSecret: String,
    incoming: Boolean,
  ): PendingIntent {
    val callAction = when (action) {
      "app.velrinia.mobile.CALL_DECLINE" -> "decline"
      "app.velrinia.mobile.CALL_END" -> "end"
      else -> "open"
    }
    val eventKey = CallNotifier.buildEventKey(callId, callAction)

    val intent = Intent(this, MainActivity::class.java).apply {
      this.action = action
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        setIdentifier(eventKey)
      }
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_NEW_TASK
      putExtra("call_id", callId)
      putExtra("thread_id", threadId)
      putExtra("username", username)
      putExtra("call_intent_secret", intentSecret)
      putExtra("incoming", incoming)
      putExtra("direction", if (incoming) "incoming" else "outgoing")
      putExtra("call_action", callAction)
      putExtra("call_event_id", eventKey)
    }

    val requestCode = (
      if (action == "app.velrinia.mobile.CALL_END") {
        240_626
      } else {
        240_624
      }
    ) xor eventKey.hashCode()

    val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      ActivityOptions.makeBasic().apply { setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED) }.toBundle()
    } else {
      null
    }

    return PendingIntent.getActivity(
      this,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      options,
    )
  }
}
