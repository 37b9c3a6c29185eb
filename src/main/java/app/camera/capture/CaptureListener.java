/*
 * The capture callback a CameraSession sets on its repeating request: every completed result is
 * handed to the session's listeners.
 */
package app.camera.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

public final class CaptureListener extends CameraCaptureSession.CaptureCallback {
    public final CameraSession session;

    public CaptureListener(CameraSession session) {
        this.session = session;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession captureSession, CaptureRequest request, TotalCaptureResult result) {
        session.dispatch(result);
    }
}
