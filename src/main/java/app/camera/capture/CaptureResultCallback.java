/*
 * One listener on a CameraSession: it sees each TotalCaptureResult in turn and returns true once
 * it is done, after which the session drops it.
 */
package app.camera.capture;

import android.hardware.camera2.TotalCaptureResult;

public interface CaptureResultCallback {
    boolean checkCompleted(TotalCaptureResult result);
}
