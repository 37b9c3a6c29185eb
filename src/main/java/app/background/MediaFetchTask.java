/*
 * Packs the arguments of two deferred jobs into one Function0, and kind picks the job. Kind 0
 * finishes a broadcast's PendingResult once and cancels its pending timeout on a Handler. Any
 * other kind copies the content at a URI into the app cache and posts the outcome to the UI
 * thread. The caller must fill payload, first, second and third with the types that match kind,
 * because invoke casts them without checks and a mismatch raises ClassCastException. Both branches
 * return Unit.INSTANCE.
 */
package app.background;

import android.content.BroadcastReceiver;
import android.net.Uri;
import android.os.Handler;

import app.velrinia.mobile.MainActivity;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import app.callbacks.CancelResult;
import app.camera.capture.CameraTask;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.text.StringsKt;
import results.ErrorResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class MediaFetchTask implements Function0 {
    public final int kind;
    public final Serializable payload;
    public final Object first;
    public final Object second;
    public final Object third;

    public MediaFetchTask(Serializable serializable, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.payload = serializable;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        String name = null;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        Object serializable = this.payload;
        switch (kind) {
            case 0:
                AtomicBoolean recorded = (AtomicBoolean) serializable;
                Handler mainHandler = (Handler) first;
                Ref.ObjectRef timeout = (Ref.ObjectRef) second;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) third;
                // compareAndSet lets only the first invocation through. If this task and another
                // path race on the same flag, the loser does nothing, so finish() is never called
                // twice on the same PendingResult.
                if (recorded.compareAndSet(false, true)) {
                    Object timeoutRunnable = timeout.element;
                    if (timeoutRunnable == null) {
                        // timeout.element is set after this task is built. If it is still null,
                        // the Kotlin uninitialized-property error is thrown before the callback is
                        // removed or finish() runs.
                        Intrinsics.throwUninitializedPropertyAccessException("timeout");
                        throw null;
                    }
                    mainHandler.removeCallbacks((Runnable) timeoutRunnable);
                    pendingResult.finish();
                }
                return Unit.INSTANCE;
            default:
                String uriString = (String) serializable;
                MethodCall params = (MethodCall) first;
                MainActivity activity = (MainActivity) second;
                MethodChannel.Result result = (MethodChannel.Result) third;
                try {
                    if (false) {
                        throw (InvalidClaimException) null;
                    }
                    Uri uri = Uri.parse(uriString);
                    // The name parameter is used unless it is absent or isBlank returns true for
                    // it. In either of those cases the file name is resolved from the URI through
                    // the activity instead.
                    String param = (String) params.argument("name");
                    if (param != null) {
                        if (!StringsKt.isBlank(param)) {
                            name = param;
                        }
                        if (name == null) {
                            Intrinsics.checkNotNull(uri);
                            name = activity.resolveFileName(uri);
                        }
                    } else {
                        Intrinsics.checkNotNull(uri);
                        name = activity.resolveFileName(uri);
                    }
                    Intrinsics.checkNotNull(uri);
                    // Copies into the acme-chat cache area, passing 1073741824 in the argument
                    // slot where BusinessFileTask passes its caller-supplied size.
                    File file = activity.copyToCache(uri, "acme-chat", name, 1073741824L);
                    // Every outcome goes through runOnUiThread, so result is only touched on the
                    // main thread. Any Exception from parsing, naming or copying is wrapped in
                    // ErrorResult instead.
                    activity.runOnUiThread(new CameraTask(result, file, name, 4));
                } catch (InvalidClaimException unused) {
                    activity.runOnUiThread(new CancelResult(result, 8));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorResult(result, e, 4));
                }
                return Unit.INSTANCE;
        }
    }
}
