/*
 * A configured CameraCaptureSession with its CameraCharacteristics. It keeps the repeating request
 * (the host's builder, aimed at its surfaces) in step with the focus controller's regions, and
 * hands every TotalCaptureResult to its listeners in turn until each one's checkCompleted returns
 * true. Frames are told apart by their sensor timestamps (elapsed realtime, in ns).
 */
package app.camera.capture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CameraSession {
    public final CameraCaptureSession captureSession;
    public final CameraCharacteristics characteristics;
    public final CaptureRequest.Builder request;
    public final Handler handler;
    public final Info cameraInfo;
    public final CaptureListener captureListener = new CaptureListener(this);
    public final List<CaptureResultCallback> listeners = new CopyOnWriteArrayList<>();
    /** Set by the CameraFocusController built over this session. */
    public CameraFocusController focus;

    public static final class Info {
        public final SensorRectProvider rectProvider;

        Info(SensorRectProvider rectProvider) {
            this.rectProvider = rectProvider;
        }
    }

    public CameraSession(CameraCaptureSession captureSession, CameraCharacteristics characteristics,
            CaptureRequest.Builder request, Handler handler) {
        this.captureSession = captureSession;
        this.characteristics = characteristics;
        this.request = request;
        this.handler = handler;
        this.cameraInfo = new Info(new SensorRectProvider(characteristics));
    }

    public void addCaptureListener(CaptureResultCallback callback) {
        listeners.add(callback);
    }

    public void removeCaptureListener(CaptureResultCallback callback) {
        listeners.remove(callback);
    }

    public void dispatch(TotalCaptureResult result) {
        for (CaptureResultCallback callback : listeners) {
            if (callback.checkCompleted(result)) {
                listeners.remove(callback);
            }
        }
    }

    /**
     * Applies the controller's current regions and AF mode to the repeating request and returns
     * the time from which frames carry them.
     */
    public long getFrameTimestamp() {
        CameraFocusController controller = this.focus;
        boolean afRegions = controller != null && controller.afRects.length > 0;
        request.set(CaptureRequest.CONTROL_AF_MODE, queryMode(afRegions
                ? CameraMetadata.CONTROL_AF_MODE_AUTO : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
        request.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions ? controller.afRects : null);
        request.set(CaptureRequest.CONTROL_AE_REGIONS,
                controller != null && controller.aeRects.length > 0 ? controller.aeRects : null);
        request.set(CaptureRequest.CONTROL_AWB_REGIONS,
                controller != null && controller.awbRects.length > 0 ? controller.awbRects : null);
        long now = SystemClock.elapsedRealtimeNanos();
        try {
            captureSession.setRepeatingRequest(request.build(), captureListener, handler);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        return now;
    }

    /** Sends one request with the given AF trigger on top of the repeating one. */
    public void trigger(int afTrigger) {
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);
        try {
            captureSession.capture(request.build(), captureListener, handler);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        }
    }

    /**
     * The given AF mode when the camera offers it, else continuous-picture, else auto, else off.
     */
    public int queryMode(int afMode) {
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) {
            return CameraMetadata.CONTROL_AF_MODE_OFF;
        }
        for (int wanted : new int[] {afMode, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_AUTO}) {
            for (int mode : modes) {
                if (mode == wanted) {
                    return mode;
                }
            }
        }
        return CameraMetadata.CONTROL_AF_MODE_OFF;
    }

    public static boolean isFrameNewerThan(TotalCaptureResult result, long timestamp) {
        Long frameTime = result.get(CaptureResult.SENSOR_TIMESTAMP);
        return frameTime != null && frameTime > timestamp;
    }
}
