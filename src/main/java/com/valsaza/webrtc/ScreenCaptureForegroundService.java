/*
 * Keeps a foreground service running while screen capture is in use, and counts leases in static
 * state that callers and the service share. acquire queues a ReadyCallback and starts the service
 * with the acquire action. Each matching onStartCommand posts the ongoing notification, marks the
 * service ready, adds one lease and calls onReady on the oldest queued callback. release drops a
 * lease and stops the service once no leases remain while it is ready. A failed start or the
 * destruction of the service fails every queued callback, and all shared fields are read and
 * written only under LOCK.
 */
package com.valsaza.webrtc;

import app.background.NotificationHelper2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayDeque;

public final class ScreenCaptureForegroundService extends Service {
    private static final String ACTION_ACQUIRE = "com.valsaza.webrtc.action.ACQUIRE_SCREEN_CAPTURE";
    private static final String CHANNEL_ID = "blog_screen_capture_v1";
    private static final int NOTIFICATION_ID = 5456722;

    /**
     * Guards PENDING, foregroundReady and activeLeases, which are used both by callers of acquire
     * and release and by the service's lifecycle methods.
     */
    private static final Object LOCK = new Object();
    /**
     * Callbacks waiting for the service. Each successful onStartCommand takes one from the front,
     * so callbacks are answered in the order acquire queued them.
     */
    private static final ArrayDeque<ReadyCallback> PENDING = new ArrayDeque<>();
    /**
     * Set from a successful foreground start until release stops the service, a start fails, or
     * onDestroy runs. release stops the service only while this is set.
     */
    private static boolean foregroundReady;
    /**
     * Count of acquire requests that reached the foreground state and have not been released. It
     * never drops below zero, because release only decrements a positive value.
     */
    private static int activeLeases;

    public interface ReadyCallback {
        void onReady();
        void onError(Exception error);
    }

    /**
     * Queues the callback before starting the service so that onStartCommand can find it. If
     * starting throws, the callback is removed again and its onError is posted to the main looper
     * instead of being called on the caller's thread.
     */
    public static void acquire(Context context, ReadyCallback callback) {
        final Context app = context.getApplicationContext();

        synchronized (LOCK) {
            PENDING.addLast(callback);
        }

        final Intent intent = new Intent(app, ScreenCaptureForegroundService.class)
                .setAction(ACTION_ACQUIRE);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper2.startForegroundService(app, intent);
            } else {
                app.startService(intent);
            }
        } catch (Exception e) {
            synchronized (LOCK) {
                PENDING.remove(callback);
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(e));
        }
    }

    /**
     * Drops one lease. The service is stopped only when the count reaches zero while
     * foregroundReady is set, and the flag is cleared inside the lock so that a second release
     * cannot stop it again. Example: two acquires give two leases; the first release leaves one
     * and does nothing, and the second leaves zero and stops the service.
     */
    public static void release(Context context) {
        final boolean stopService;

        synchronized (LOCK) {
            if (activeLeases > 0) {
                activeLeases -= 1;
            }

            stopService = activeLeases == 0 && foregroundReady;
            if (stopService) {
                foregroundReady = false;
            }
        }

        // stopService runs outside the lock, and any exception it throws is ignored; the lease
        // state has already been reset by then.
        if (stopService) {
            try {
                context.getApplicationContext().stopService(
                        new Intent(context, ScreenCaptureForegroundService.class));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Any exception thrown while building the notification or going foreground propagates to
     * onStartCommand, which then fails all queued callbacks.
     */
    private void ensureForeground() {
        final NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 onward, so the channel is registered there
        // before the builder uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper2.createScreenCaptureChannel();
            NotificationHelper2.setScreenCaptureDescription(channel);
            NotificationHelper2.setPrivateVisibility(channel);
            NotificationHelper2.setLiveSound(channel);
            manager.createNotificationChannel(channel);
        }

        // If the package has no launch intent, the notification is posted without a tap action.
        final Intent launchIntent =
                getPackageManager().getLaunchIntentForPackage(getPackageName());
        final PendingIntent contentIntent = launchIntent == null
                ? null
                : PendingIntent.getActivity(
                        this,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Uses a system icon when the application declares none, because the notification needs a
        // nonzero small icon.
        final int icon = getApplicationInfo().icon != 0
                ? getApplicationInfo().icon
                : android.R.drawable.ic_menu_share;

        final Notification.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? NotificationHelper2.createBuilder(this, CHANNEL_ID)
                        : new Notification.Builder(this);

        builder.setSmallIcon(icon)
                .setContentTitle("BLOG")
                .setContentText("Демонстрация экрана активна")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        final Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Handles only intents that carry the acquire action; a null intent or any other action just
     * stops this start id. The flag, lease and dequeue are updated together after ensureForeground
     * succeeds, and onReady is then called outside the lock.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_ACQUIRE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final ReadyCallback ready;

        try {
            ensureForeground();

            synchronized (LOCK) {
                foregroundReady = true;
                activeLeases += 1;
                ready = PENDING.pollFirst();
            }
        } catch (Exception e) {
            final ArrayDeque<ReadyCallback> callbacks;

            synchronized (LOCK) {
                foregroundReady = false;
                activeLeases = 0;
                callbacks = new ArrayDeque<>(PENDING);
                PENDING.clear();
            }

            for (ReadyCallback callback : callbacks) {
                callback.onError(e);
            }

            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // ready is null when the queue was already empty, for example after onDestroy drained it;
        // the lease is still counted in that case.
        if (ready != null) {
            ready.onReady();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resets the shared state and fails every callback still queued with an IllegalStateException,
     * so no acquire is left waiting once the service is gone.
     */
    @Override
    public void onDestroy() {
        final ArrayDeque<ReadyCallback> callbacks;

        synchronized (LOCK) {
            foregroundReady = false;
            activeLeases = 0;
            callbacks = new ArrayDeque<>(PENDING);
            PENDING.clear();
        }

        final Exception error =
                new IllegalStateException("screen_capture_foreground_service_stopped");

        for (ReadyCallback callback : callbacks) {
            callback.onError(error);
        }

        super.onDestroy();
    }
}
