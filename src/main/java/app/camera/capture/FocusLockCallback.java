/*
 * Settles a pending focus-lock request once the camera reports the expected AF mode on a frame
 * newer than the request's start time. At that point it completes the controller's
 * pendingLockCompleter with null, clears it and returns true; every earlier result returns false.
 */
package app.camera.capture;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

public final class FocusLockCallback implements CaptureResultCallback {

    public final int afMode;
    public final long startTime;
    public final CameraFocusController controller;

    public FocusLockCallback(int afMode, long startTime, CameraFocusController controller) {
        this.controller = controller;
        this.afMode = afMode;
        this.startTime = startTime;
    }

    @Override
    public boolean checkCompleted(TotalCaptureResult result) {
        CameraFocusController controller = this.controller;
        controller.getClass();

        int afMode = result.get(CaptureResult.CONTROL_AF_MODE);

        // Done once a result newer than the request reports the expected AF mode.
        if (afMode != this.afMode || !CameraSession.isFrameNewerThan(result, this.startTime)) {
            return false;
        }

        // The null check turns completion into a no-op if the completer was already cleared
        // elsewhere.
        if (controller.pendingLockCompleter != null) {
            controller.pendingLockCompleter.complete(null);
            controller.pendingLockCompleter = null;
        }
        return true;
    }
}
