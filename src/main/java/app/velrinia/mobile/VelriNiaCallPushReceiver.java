/*
 * Receives data pushes (com.google.android.c2dm.intent.RECEIVE). The broadcast is kept alive with
 * goAsync until its work completes or a timeout fires; both run the same MediaFetchTask kind 0, so
 * the PendingResult is finished exactly once. A call push (category or kind "call") takes a
 * partial wake lock owned by its call id and goes to CallNotifier.showIncomingCallNotification;
 * every other push goes to NotificationHelper.handlePush.
 */
package app.velrinia.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import app.background.CallNotifier;
import app.background.MediaFetchTask;
import app.background.NotificationHelper;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

public class VelriNiaCallPushReceiver extends BroadcastReceiver {
    /** Read by MediaFetchTask kind 0 as it finishes a push broadcast. */
    public static int TAG;

    /**
     * Finishes the broadcast before the ten seconds Android allows a receiver, even while an
     * avatar download is still running.
     */
    private static final long FINISH_TIMEOUT_MS = 9_000L;

    /**
     * The ring window of CallNotifier: the wake lock never outlives the call it was taken for.
     */
    private static final long CALL_WAKE_LOCK_MS = 75_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Ref.ObjectRef<Runnable> timeout = new Ref.ObjectRef<>();
        MediaFetchTask finish = new MediaFetchTask(new AtomicBoolean(false), mainHandler, timeout, pendingResult, 0);
        timeout.element = finish::invoke;
        mainHandler.postDelayed(timeout.element, FINISH_TIMEOUT_MS);

        String category = extra(intent, "category").toLowerCase(Locale.ROOT);
        String kind = extra(intent, "kind").toLowerCase(Locale.ROOT);
        if (!category.equals("call") && !kind.equals("call")) {
            NotificationHelper.INSTANCE.handlePush(context, intent, finish);
            return;
        }

        String callId = extra(intent, "call_id").trim();
        CallNotifier.Companion.getLiveActions().releaseWakeLockUnlocked();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velrinia:incoming_call");
        wakeLock.acquire(CALL_WAKE_LOCK_MS);
        CallNotifier.Companion.setWakeLock(wakeLock);
        CallNotifier.Companion.setOwnerCallId(callId);

        CallNotifier.Companion.showIncomingCallNotification(
                context,
                extra(intent, "title"),
                extra(intent, "body"),
                callId,
                extra(intent, "thread_id"),
                extra(intent, "sender_username"),
                extra(intent, "sender_avatar_url"),
                CallNotifier.Companion.parseTimestampMillis(intent.getStringExtra("created_at")),
                null,
                true,
                finish);
    }

    private static String extra(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }
}
