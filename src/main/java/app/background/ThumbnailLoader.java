/*
 * Runs on whichever thread calls invoke, asking activity.resolveMediaFile for the file of mediaId with
 * the thumbnail flag. A resolved file is posted to the UI thread through TaskRunner kind 4. Any
 * Throwable, including errors, is posted instead through kind 5, so invoke itself never throws from the
 * resolve step.
 */
package app.background;

import app.velrinia.mobile.MainActivity;

import java.io.File;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ThumbnailLoader implements Function0 {
    public final MainActivity activity;
    public final String mediaId;
    public final MethodChannel.Result result;
    public final boolean thumbnail;

    public ThumbnailLoader(
        MainActivity activity,
        String mediaId,
        boolean thumbnail,
        MethodChannel.Result result
    ) {
        this.activity = activity;
        this.mediaId = mediaId;
        this.thumbnail = thumbnail;
        this.result = result;
    }

    @Override public final Object invoke() {
        final MainActivity activity = this.activity;
        final String mediaId = this.mediaId;
        final boolean thumbnail = this.thumbnail;
        final MethodChannel.Result result = this.result;
        try {
            File file = activity.resolveMediaFile(mediaId, thumbnail);
            activity.runOnUiThread(new TaskRunner(4, result, file));
        } catch (Throwable e) {
            activity.runOnUiThread(new TaskRunner(5, result, e));
        }
        return Unit.INSTANCE;
    }
}
