/*
 * Holds the session state listener that surface-prepared events are relayed to.
 */
package callbacks;

import android.hardware.camera2.CameraCaptureSession;

public final class SurfaceCallback {
    public CameraCaptureSession.StateCallback listener;
}
