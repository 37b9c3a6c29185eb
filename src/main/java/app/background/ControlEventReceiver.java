/*
 * Handles three broadcast kinds, chosen by the kind given at construction. Kind 0 checks the
 * action and a call secret extra, then forwards action, callId, muted and speaker to
 * callControlChannel as "callControl". Kind 1 checks the action and a live-control secret, then
 * calls handleLiveControl. Any other kind forwards action and playing to mediaControlChannel as
 * "mediaAction". Missing string extras become "", and missing booleans become false.
 */
package app.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.velrinia.mobile.MainActivity;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class ControlEventReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public ControlEventReceiver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                // The secret extra is tested only after the action matches, and it is compared
                // with the value CallNotifier.privateActions returns for this activity.
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "app.velrinia.mobile.CALL_CONTROL_EVENT")
                        && Intrinsics.areEqual(intent.getStringExtra("call_intent_secret"), CallNotifier.Companion.getPrivateActions().getIntentSecret(activity))) {
                    MethodChannel eventEmitter = activity.callControlChannel;
                    // With no channel set, the event is dropped silently.
                    if (eventEmitter != null) {
                        String action = intent.getStringExtra("action");
                        String callId = intent.getStringExtra("callId");
                        Pair[] arr = new Pair[4];
                        arr[0] = new Pair("action", action == null ? "" : action);
                        arr[1] = new Pair("callId", callId == null ? "" : callId);
                        arr[2] = new Pair("muted", Boolean.valueOf(intent.getBooleanExtra("muted", false)));
                        arr[3] = new Pair("speaker", Boolean.valueOf(intent.getBooleanExtra("speaker", false)));
                        eventEmitter.invokeMethod("callControl", MapsKt.mapOf(arr), null);
                    }
                }
                return;
            }
            case 1: {
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "app.velrinia.mobile.LIVE_CONTROL_EVENT")) {
                    CallNotifier fallbackActions = CallNotifier.Companion.getFallbackActions();
                    String secret = intent.getStringExtra("live_control_secret");
                    boolean matches = false;
                    // A null or blank secret never matches, so the expected secret
                    // is not even computed for it.
                    if (secret != null && !StringsKt.isBlank(secret)) {
                        String intentSecret = fallbackActions.getIntentSecret(activity);
                        Charset charset = StandardCharsets.UTF_8;
                        byte[] expected = intentSecret.getBytes(charset);
                        byte[] received = secret.getBytes(charset);
                        // Constant-time comparison of the shared secret
                        matches = MessageDigest.isEqual(expected, received);
                    }
                    if (matches) {
                        activity.handleLiveControl();
                    }
                }
                return;
            }
            default:
                // No secret is checked for media control; only the action string gates the event.
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "app.velrinia.mobile.MEDIA_CONTROL_EVENT")) {
                    MethodChannel eventEmitter = activity.mediaControlChannel;
                    if (eventEmitter != null) {
                        String action = intent.getStringExtra("action");
                        Pair[] pairArr = new Pair[2];
                        pairArr[0] = new Pair("action", action != null ? action : "");
                        pairArr[1] = new Pair("playing", Boolean.valueOf(intent.getBooleanExtra("playing", false)));
                        eventEmitter.invokeMethod("mediaAction", MapsKt.mapOf(pairArr), null);
                    }
                }
                return;
        }
    }
}
