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
        int kind = this.kind;
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                // The secret extra is tested only after the action matches, and it is compared
                // with the value CallNotifier.privateActions returns for this activity.
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "app.velrinia.mobile.CALL_CONTROL_EVENT")
                        && Intrinsics.areEqual(intent.getStringExtra("call_intent_secret"), CallNotifier.Companion.getPrivateActions().getIntentSecret(activity))) {
                    MethodChannel eventEmitter = activity.callControlChannel;
                    // With no channel set, the event is dropped silently.
                    if (eventEmitter != null) {
                        String stringExtra = intent.getStringExtra("action");
                        Pair pair = new Pair("action", stringExtra == null ? "" : stringExtra);
                        String stringExtra2 = intent.getStringExtra("callId");
                        Pair[] arr = new Pair[4];
                        arr[0] = pair;
                        arr[1] = new Pair("callId", stringExtra2 == null ? "" : stringExtra2);
                        arr[2] = new Pair("muted", Boolean.valueOf(intent.getBooleanExtra("muted", false)));
                        arr[3] = new Pair("speaker", Boolean.valueOf(intent.getBooleanExtra("speaker", false)));
                        eventEmitter.invokeMethod("callControl", MapsKt.mapOf(arr), null);
                    }
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "app.velrinia.mobile.LIVE_CONTROL_EVENT")) {
                    CallNotifier fallbackActions = CallNotifier.Companion.getFallbackActions();
                    String stringExtra4 = intent.getStringExtra("live_control_secret");
                    boolean matches = false;
                    // A null or blank secret never matches, so the expected secret
                    // is not even computed for it.
                    if (stringExtra4 != null && !StringsKt.isBlank(stringExtra4)) {
                        String intentSecret2 = fallbackActions.getIntentSecret(activity);
                        Charset charset = StandardCharsets.UTF_8;
                        byte[] expected = intentSecret2.getBytes(charset);
                        byte[] received = stringExtra4.getBytes(charset);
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
                    MethodChannel eventEmitter2 = this.activity.mediaControlChannel;
                    if (eventEmitter2 != null) {
                        String stringExtra5 = intent.getStringExtra("action");
                        Pair[] pairArr = new Pair[2];
                        pairArr[0] = new Pair("action", stringExtra5 != null ? stringExtra5 : "");
                        pairArr[1] = new Pair("playing", Boolean.valueOf(intent.getBooleanExtra("playing", false)));
                        eventEmitter2.invokeMethod("mediaAction", MapsKt.mapOf(pairArr), null);
                    }
                }
                return;
        }
    }
}
