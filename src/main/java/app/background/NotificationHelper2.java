/*
 * Static helpers that hold the notification channel IDs, names and importance levels, plus
 * wrappers for notification builders, audio focus, picture-in-picture and starting a foreground
 * service. The create*Channel methods only build NotificationChannel objects; they still have to
 * be registered with NotificationManager. The get* methods return null for a channel that has not
 * been registered. Builders post to channels by ID, so these ID strings must stay identical to the
 * ones the channels were created with.
 */
package app.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RingtoneManager;

import app.velrinia.mobile.LiveForegroundService;
import app.velrinia.mobile.MainActivity;
import app.velrinia.mobile.MediaForegroundService;

public abstract class NotificationHelper2 {
	public static NotificationChannel createUpdatesChannel() {
		// IMPORTANCE_HIGH allows sound and heads-up display. The silent, live and media channels
		// use IMPORTANCE_LOW, which shows the notification without sound.
		return new NotificationChannel("blog_updates_v2", "BLOG — сообщения и обновления", NotificationManager.IMPORTANCE_HIGH);
	}

	public static NotificationChannel getSilentUpdatesChannel(NotificationManager manager) {
		return manager.getNotificationChannel("blog_updates_silent_v2");
	}

	public static void setSilentUpdatesDescription(NotificationChannel channel) {
		channel.setDescription("Уведомления BLOG без звука и вибрации");
	}

	public static NotificationChannel createSilentUpdatesChannel() {
		// After a channel is registered, its importance is under the user's control, so silent
		// delivery needs its own ID rather than a change to blog_updates_v2.
		return new NotificationChannel("blog_updates_silent_v2", "BLOG — тихие уведомления", NotificationManager.IMPORTANCE_LOW);
	}

	public static Notification.Builder createCallsBuilder(Context context) {
		return new Notification.Builder(context, "blog_calls");
	}

	public static Notification.Builder createBuilder(Context context, String channelId) {
		return new Notification.Builder(context, channelId);
	}

	public static Notification.Builder createLiveBuilder(LiveForegroundService service) {
		return new Notification.Builder(service, "blog_live");
	}

	public static Notification.Builder createMediaBuilder(MediaForegroundService service) {
		return new Notification.Builder(service, "blog_background_media");
	}

	public static NotificationChannel createLiveChannel() {
		return new NotificationChannel("blog_live", "Прямые эфиры", NotificationManager.IMPORTANCE_LOW);
	}

	public static NotificationChannel getMediaChannel(NotificationManager manager) {
		return manager.getNotificationChannel("blog_background_media");
	}

	public static PictureInPictureParams.Builder createPipParamsBuilder() {
		return new PictureInPictureParams.Builder();
	}

	public static AudioFocusRequest.Builder createAudioFocusBuilder() {
		// AUDIOFOCUS_GAIN_TRANSIENT requests focus for a short period. With delayed gain disabled,
		// a request is either granted or refused at once, never deferred.
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	public static AudioFocusRequest.Builder setDelayedFocusGainDisabled(AudioFocusRequest.Builder builder) {
		return builder.setAcceptsDelayedFocusGain(false);
	}

	public static void noop() {
	}

	public static void setMediaDescription(NotificationChannel channel) {
		channel.setDescription("Управление видео и прямыми эфирами BLOG");
	}

	/**
	 * Must receive the same AudioFocusRequest instance that was used to request focus, or the
	 * platform does not release that focus.
	 */
	public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest focusRequest) {
		audioManager.abandonAudioFocusRequest(focusRequest);
	}

	/**
	 * startForegroundService obliges the started service to call startForeground within a few
	 * seconds, or the system stops it.
	 */
	public static void startForegroundService(MainActivity activity, Intent intent) {
		activity.startForegroundService(intent);
	}

	public static NotificationChannel createMediaChannel() {
		return new NotificationChannel("blog_background_media", "Фоновое видео", NotificationManager.IMPORTANCE_LOW);
	}

	public static NotificationChannel getUpdatesChannel(NotificationManager manager) {
		return manager.getNotificationChannel("blog_updates_v2");
	}

	public static void setUpdatesDescription(NotificationChannel channel) {
		channel.setDescription("Сообщения, реакции и другие события в BLOG");
	}

	public static void enterPipMode(MainActivity activity, PictureInPictureParams params) {
		activity.enterPictureInPictureMode(params);
	}

	public static NotificationChannel getCallChannel(NotificationManager manager) {
		return manager.getNotificationChannel("blog_calls");
	}

	public static NotificationChannel createCallChannel() {
		return new NotificationChannel("blog_calls", "Звонки BLOG", NotificationManager.IMPORTANCE_HIGH);
	}

	public static void setCallDescription(NotificationChannel channel) {
		channel.setDescription("Входящие и текущие звонки BLOG");
	}

	public static void setPrivateVisibility(NotificationChannel channel) {
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	}

	public static void setCallVibration(NotificationChannel channel) {
		channel.enableVibration(true);
	}

	public static Notification.Builder setTimeoutAfter(Notification.Builder builder, long durationMs) {
		return builder.setTimeoutAfter(durationMs);
	}

	public static void setCallSound(NotificationChannel channel) {
		channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
	}

	public static NotificationChannel getLiveChannel(NotificationManager manager) {
		return manager.getNotificationChannel("blog_live");
	}

	public static void setLiveDescription(NotificationChannel channel) {
		channel.setDescription("Текущий прямой эфир BLOG");
	}

	public static void setLiveSound(NotificationChannel channel) {
		channel.setSound(null, null);
	}

	public static NotificationChannel createScreenCaptureChannel() {
		return new NotificationChannel("blog_screen_capture_v1", "Демонстрация экрана", NotificationManager.IMPORTANCE_LOW);
	}

	public static void setScreenCaptureDescription(NotificationChannel channel) {
		channel.setDescription("Демонстрация экрана BLOG");
	}

	public static void startForegroundService(Context context, Intent intent) {
		context.startForegroundService(intent);
	}
}
