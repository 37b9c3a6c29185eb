/*
 * The reply for a picked file over its size limit. BusinessFileTask posts it with kind 2 and
 * MediaFetchTask with kind 8; every kind answers the same file_too_large error.
 */
package app.callbacks;

import io.flutter.plugin.common.MethodChannel;

public final class CancelResult implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;

    public CancelResult(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override public final void run() {
        this.result.error("file_too_large", "Selected file is too large", null);
    }
}
