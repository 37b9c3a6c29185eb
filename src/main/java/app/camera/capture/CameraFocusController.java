/*
 * Focus and metering on one CameraSession. startFocusAndMetering runs CameraTask (type 0) on the
 * scheduler, which lays out the regions, takes over the AF slot and schedules the FocusTimeoutTasks;
 * FocusStateListener settles the request and FocusLockCallback the return to the default AF mode
 * after an auto-cancel. All state is read and written on the scheduler's thread and the session's
 * result callbacks.
 */
package app.camera.capture;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Rational;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import camera.CameraException;
import camera.FocusResult;
import camera.MeteringParams;

public final class CameraFocusController {
    public static final MeteringRectangle[] EMPTY = new MeteringRectangle[0];
    /** Side of a metering region, as a fraction of the cropped sensor area. */
    public static final float REGION_SIZE = 0.15f;

    public final CameraSession session;
    public final ScheduledExecutorService scheduler;
    /** True while the camera is open; the host clears it when the camera closes. */
    public boolean active = true;
    /** The preview's aspect ratio; null uses the sensor's own. */
    public Rational aspectRatio;

    public CaptureResultCallback stateListener;
    public CaptureResultCallback lockListener;
    public CompletableFuture<FocusResult> pendingAfCompleter;
    public CompletableFuture<Void> pendingLockCompleter;
    public ScheduledFuture<?> timeoutFuture;
    public ScheduledFuture<?> delayFuture;
    public MeteringRectangle[] afRects = EMPTY;
    public MeteringRectangle[] aeRects = EMPTY;
    public MeteringRectangle[] awbRects = EMPTY;
    public boolean hasAfRegions;
    public boolean afDone;
    public boolean afFocused;
    public Integer lastAfState = CameraMetadata.CONTROL_AF_STATE_INACTIVE;
    public long requestCounter;

    public CameraFocusController(CameraSession session, ScheduledExecutorService scheduler) {
        this.session = session;
        this.scheduler = scheduler;
        session.focus = this;
    }

    public CompletableFuture<FocusResult> startFocusAndMetering(MeteringParams params) {
        CompletableFuture<FocusResult> future = new CompletableFuture<>();
        scheduler.execute(new CameraTask(this, future, params, 0));
        return future;
    }

    /**
     * Turns normalized points into at most maxRegions rectangles inside the part of activeRect that
     * has the given aspect ratio; points outside 0 to 1 are skipped. kind is 1 for AF, 2 for AE and
     * 4 for AWB; all kinds are laid out alike.
     */
    public List<MeteringRectangle> buildRegions(List<PointF> points, int maxRegions, Rational aspectRatio,
            Rect activeRect, int kind) {
        List<MeteringRectangle> regions = new ArrayList<>();
        if (points == null || maxRegions <= 0) {
            return regions;
        }
        Rect crop = new Rect(activeRect);
        float sensorAspect = (float) activeRect.width() / activeRect.height();
        float aspect = aspectRatio.floatValue();
        if (aspect < sensorAspect) {
            int width = Math.round(activeRect.height() * aspect);
            crop.left = activeRect.left + (activeRect.width() - width) / 2;
            crop.right = crop.left + width;
        } else if (aspect > sensorAspect) {
            int height = Math.round(activeRect.width() / aspect);
            crop.top = activeRect.top + (activeRect.height() - height) / 2;
            crop.bottom = crop.top + height;
        }
        int halfWidth = Math.round(crop.width() * REGION_SIZE / 2);
        int halfHeight = Math.round(crop.height() * REGION_SIZE / 2);
        for (PointF point : points) {
            if (regions.size() == maxRegions) {
                break;
            }
            if (point.x < 0f || point.x > 1f || point.y < 0f || point.y > 1f) {
                continue;
            }
            int x = crop.left + Math.round(point.x * crop.width());
            int y = crop.top + Math.round(point.y * crop.height());
            Rect region = new Rect(Math.max(crop.left, x - halfWidth), Math.max(crop.top, y - halfHeight),
                    Math.min(crop.right, x + halfWidth), Math.min(crop.bottom, y + halfHeight));
            regions.add(new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX));
        }
        return regions;
    }

    /** Starts an AF scan over the current regions (true) or cancels a running one (false). */
    public void startAfScan(boolean start) {
        session.trigger(start ? CameraMetadata.CONTROL_AF_TRIGGER_START : CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
    }

    /**
     * Ends the current request (FocusTimeoutTask type 1): its future fails, the regions are
     * cleared, and FocusLockCallback waits for the default AF mode to show on a newer frame.
     */
    public void cancelFocusAndMetering() {
        session.removeCaptureListener(stateListener);
        if (pendingAfCompleter != null) {
            pendingAfCompleter.completeExceptionally(new CameraException("Cancelled by cancelFocusAndMetering()"));
            pendingAfCompleter = null;
        }
        if (timeoutFuture != null) {
            timeoutFuture.cancel(true);
            timeoutFuture = null;
        }
        if (hasAfRegions) {
            startAfScan(false);
            hasAfRegions = false;
        }
        afRects = EMPTY;
        aeRects = EMPTY;
        awbRects = EMPTY;
        session.removeCaptureListener(lockListener);
        long now = session.getFrameTimestamp();
        lockListener = new FocusLockCallback(session.queryMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE), now, this);
        session.addCaptureListener(lockListener);
    }
}
