/*
 * Holds an activity, a sink, a result and a file together in one record. All four fields are final
 * and set once in the constructor.
 */
package app.background;

import app.velrinia.mobile.MainActivity;

import java.io.File;

public final class PendingMediaRequest {
    public final MainActivity activity;
    public final File file;
    public final m5.o_2 result;
    public final P5.o_2 sink;

    public PendingMediaRequest(
        MainActivity activity,
        P5.o_2 sink,
        m5.o_2 result,
        File file
    ) {
        this.activity = activity;
        this.sink = sink;
        this.result = result;
        this.file = file;
    }
}
