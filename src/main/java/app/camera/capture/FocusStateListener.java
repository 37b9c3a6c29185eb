/*
 * Decides when a focus-and-metering request has finished and reports whether focus was achieved.
 * It reads and writes the CameraFocusController's AF flags, which CameraTask resets before
 * installing this listener. Once afDone is set and a frame newer than startTime arrives, it
 * cancels the timeout, completes pendingAfCompleter with a FocusResult and returns true; until
 * then it returns false.
 */
package app.camera.capture;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import camera.FocusResult;

public final class FocusStateListener implements CaptureResultCallback {

    public final boolean continuousMode;
    public final long startTime;
    public final CameraFocusController controller;

    public FocusStateListener(CameraFocusController controller, boolean continuousMode, long startTime) {
        this.controller = controller;
        this.continuousMode = continuousMode;
        this.startTime = startTime;
    }

    @Override
    public boolean checkCompleted(TotalCaptureResult result) {
        CameraFocusController controller = this.controller;
        controller.getClass();

        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        // With no AF regions, the flags CameraTask set are used unchanged: afDone is true and
        // afFocused is false.
        if (controller.afRects.length > 0) {
            // Detect scan completion via the AF state
            if (continuousMode && afState != null) {
                // If was scanning and now stopped scanning
                if (controller.lastAfState == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN) {
                    if (afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                        controller.afFocused = true;
                        controller.afDone = true;
                    } else if (afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        controller.afFocused = false;
                        controller.afDone = true;
                    }
                }
            } else {
                // When not in continuousMode, or when no AF state is reported, focus is treated as
                // achieved at once.
                controller.afFocused = true;
                controller.afDone = true;
            }
        }

        if (!controller.afDone || !CameraSession.isFrameNewerThan(result, this.startTime)) {
            // lastAfState is updated only while waiting, so a later result can see the
            // ACTIVE_SCAN-to-locked transition; a null state never replaces it.
            if (!controller.lastAfState.equals(afState) && afState != null) {
                controller.lastAfState = afState;
            }
            return false;
        }

        boolean focused = controller.afFocused;

        if (controller.timeoutFuture != null) {
            controller.timeoutFuture.cancel(true);
            controller.timeoutFuture = null;
        }

        if (controller.pendingAfCompleter != null) {
            controller.pendingAfCompleter.complete(new FocusResult(focused));
            controller.pendingAfCompleter = null;
        }

        return true;
    }
}
