/*
 * Answers a method-channel call with an error once run on the UI thread. The kind picks the error
 * code and the message used when the exception carries none: 1 gallery save, 2 video frame,
 * 3 media info, any other kind a file copy.
 */
package results;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorResult implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Throwable error;

    public ErrorResult(MethodChannel.Result result, Throwable error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override public final void run() {
        String code;
        String fallback;
        switch (this.kind) {
            case 1:
                code = "save_failed";
                fallback = "Cannot save to gallery";
                break;
            case 2:
                code = "video_frame_failed";
                fallback = "Cannot read video frame";
                break;
            case 3:
                code = "media_info_failed";
                fallback = "Cannot read media info";
                break;
            default:
                code = "copy_failed";
                fallback = "Cannot copy selected file";
                break;
        }
        String message = this.error.getMessage();
        this.result.error(code, message == null ? fallback : message, null);
    }
}
