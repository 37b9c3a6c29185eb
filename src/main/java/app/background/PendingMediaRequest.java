/*
 * Holds an activity, a sink, a result and a file together in one record. All four fields are final
 * and set once in the constructor.
 */
package app.background;

import app.velrinia.mobile.MainActivity;

import java.io.File;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Ref;

public final class PendingMediaRequest {
    public final MainActivity activity;
    public final File file;
    public final MethodChannel.Result result;
    public final Ref.ObjectRef sink;

    public PendingMediaRequest(
        MainActivity activity,
        Ref.ObjectRef sink,
        MethodChannel.Result result,
        File file
    ) {
        this.activity = activity;
        this.sink = sink;
        this.result = result;
        this.file = file;
    }
}
