/*
 * Runs on whichever thread calls b, asking activity.resolveMediaFile for the file of mediaId with
 * the thumbnail flag. A resolved file is posted to the UI thread through TaskRunner kind 4. Any
 * Throwable, including errors, is posted instead through kind 5, so b itself never throws from the
 * resolve step.
 */
package app.background;

import app.velrinia.mobile.MainActivity;

import java.io.File;

public final class ThumbnailLoader implements O5.a_2 {
    public final MainActivity activity;
    public final String mediaId;
    public final m5.o_2 result;
    public final boolean thumbnail;

    public ThumbnailLoader(
        MainActivity activity,
        String mediaId,
        boolean thumbnail,
        m5.o_2 result
    ) {
        this.activity = activity;
        this.mediaId = mediaId;
        this.thumbnail = thumbnail;
        this.result = result;
    }

    @Override public final Object b() {
        final MainActivity activity = this.activity;
        final String mediaId = this.mediaId;
        final boolean thumbnail = this.thumbnail;
        final m5.o_2 result = this.result;
        try {
            File file = activity.resolveMediaFile(mediaId, thumbnail);
            activity.runOnUiThread(new TaskRunner(4, result, file));
        } catch (Throwable e) {
            activity.runOnUiThread(new TaskRunner(5, result, e));
        }
        return C5.j_2.a;
    }
}
