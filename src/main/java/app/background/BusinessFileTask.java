/*
 * Background job that copies the content at a URI into the acme-business cache area under its
 * resolved file name, then reports back on the UI thread. A successful copy posts CameraTask with
 * the file and the name. Any Exception is posted through TaskRunner kind 0 instead, so callback is
 * only invoked from the main thread.
 */
package app.background;

import android.net.Uri;

import app.velrinia.mobile.MainActivity;

import java.io.File;

import app.callbacks.CancelResult;
import app.camera.capture.CameraTask;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BusinessFileTask implements Function0 {
    public final MainActivity activity;
    public final Uri uri;
    public final long size;
    public final MethodChannel.Result callback;

    public BusinessFileTask(MainActivity activity, Uri uri, long size, MethodChannel.Result callback) {
        this.activity = activity;
        this.uri = uri;
        this.size = size;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        Uri uri = this.uri;
        long size = this.size;
        MethodChannel.Result callback = this.callback;
        try {
            if (false) {
                throw (InvalidClaimException) null;
            }
            String file = activity.resolveFileName(uri);
            // size is passed through unchanged to copyToCache. MediaFetchTask passes the fixed
            // 1073741824 in the same position.
            File copiedFile = activity.copyToCache(uri, "acme-business", file, size);
            activity.runOnUiThread(new CameraTask(callback, copiedFile, file, 3));
        } catch (InvalidClaimException unused) {
            activity.runOnUiThread(new CancelResult(callback, 2));
        } catch (Exception e) {
            activity.runOnUiThread(new TaskRunner(0, callback, e));
        }
        return Unit.INSTANCE;
    }
}
