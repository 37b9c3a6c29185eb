/*
 * Tests for CameraFocusController running against a Robolectric camera. Before each test,
 * openCamera opens a shadow camera and capture session and builds the controller on a
 * single-thread scheduler. Tests then feed fake capture results through frame() to move the
 * autofocus state. settle() waits for the scheduler's queued work, so assertions see the
 * controller's state after it has handled a request. Scheduled timeout and delay futures are run
 * at once by submitting them to the scheduler, rather than waiting out their delay.
 */
package app.camera.capture;

import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import camera.CameraException;
import camera.FocusResult;
import camera.MeteringParams;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraFocusControllerTest {
    /**
     * One AF point at the normalised centre of the frame, with no other point lists and a zero
     * fourth argument.
     */
    private static final MeteringParams CENTRE =
            new MeteringParams(List.of(new PointF(0.5f, 0.5f)), List.of(), List.of(), 0);
    /**
     * The controller's only worker thread. Because it has one thread, tasks submitted without
     * delay run in order, which settle() relies on.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * A real Surface over a texture, used as the session output and the preview target. It is
     * released in stop().
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private CameraSession session;
    private CameraFocusController controller;

    // Plays CameraX: opens a 4000x3000 camera with one AF region and hands its session over.
    @Before
    public void openCamera() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] {CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics);
        Handler handler = new Handler(Looper.getMainLooper());
        // Callback results are stored in one-element arrays because the anonymous callbacks can
        // only write through an effectively final reference.
        CameraDevice[] device = new CameraDevice[1];
        manager.openCamera("0", new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) { device[0] = camera; }
            @Override public void onDisconnected(CameraDevice camera) {}
            @Override public void onError(CameraDevice camera, int error) {}
        }, handler);
        // The open callback is posted to the main looper, so device[0] stays null until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        CameraCaptureSession[] captureSession = new CameraCaptureSession[1];
        device[0].createCaptureSession(List.of(surface), new CameraCaptureSession.StateCallback() {
            @Override public void onConfigured(CameraCaptureSession s) { captureSession[0] = s; }
            @Override public void onConfigureFailed(CameraCaptureSession s) {}
        }, handler);
        // The same applies to onConfigured: captureSession[0] is only set after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        CaptureRequest.Builder request = device[0].createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        request.addTarget(surface);
        session = new CameraSession(captureSession[0], characteristics, request, handler);
        controller = new CameraFocusController(session, scheduler);
    }

    @After
    public void stop() {
        // shutdownNow also drops scheduled timeouts and delays that have not run, so they cannot
        // fire after the test ends.
        scheduler.shutdownNow();
        surface.release();
    }

    /**
     * Submits an empty task and blocks until it runs. On the one-thread scheduler, that means
     * every task queued before it has finished.
     */
    private void settle() throws Exception {
        scheduler.submit(() -> {}).get();
    }

    /**
     * Delivers a completed capture straight to the session's listener, reporting the given AF
     * state in continuous-picture mode. The timestamp is set just after the current clock.
     */
    private void frame(int afState) {
        session.captureListener.onCaptureCompleted(session.captureSession, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AF_MODE, CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                .set(CaptureResult.SENSOR_TIMESTAMP, SystemClock.elapsedRealtimeNanos() + 1)
                .build());
    }

    @Test
    public void focusSettlesOnLockedAfStateAndCancelsTheRequestBefore() throws Exception {
        // A second request made before the first settles replaces it. The first future then fails
        // with a CameraException, not a result.
        CompletableFuture<FocusResult> first = controller.startFocusAndMetering(CENTRE);
        CompletableFuture<FocusResult> second = controller.startFocusAndMetering(CENTRE);
        settle();
        ExecutionException cancelled = assertThrows(ExecutionException.class, first::get);
        assertTrue(cancelled.getCause() instanceof CameraException);
        // The centre point on the 4000x3000 array becomes a rectangle of 15% of each side: 600 by
        // 450, centred on 2000,1500, giving 1700..2300 by 1275..1725.
        assertEquals(new Rect(1700, 1275, 2300, 1725), controller.afRects[0].getRect());
        frame(CONTROL_AF_STATE_ACTIVE_SCAN);
        // An active scan does not complete the request. Only the locked state reported next does.
        assertFalse(second.isDone());
        frame(CONTROL_AF_STATE_FOCUSED_LOCKED);
        assertTrue(second.get().focused);
    }

    @Test
    public void focusTimesOutUnfocusedAfterFiveSeconds() throws Exception {
        CompletableFuture<FocusResult> request = controller.startFocusAndMetering(CENTRE);
        settle();
        frame(CONTROL_AF_STATE_ACTIVE_SCAN);
        // The timeout is armed about five seconds out, checked with a one-second tolerance.
        assertEquals(5000, controller.timeoutFuture.getDelay(TimeUnit.MILLISECONDS), 1000);
        // The scheduler runs the timeout now instead of in five seconds.
        scheduler.submit((Runnable) controller.timeoutFuture).get();
        // A timeout completes the request normally with focused false, rather than failing it.
        assertFalse(request.get().focused);
    }

    @Test
    public void requestsTheCameraCannotServeAreRefused() throws Exception {
        // An x of 1.5 lies outside the normalised 0..1 range. The refusal arrives through the
        // future as an IllegalArgumentException.
        MeteringParams outside = new MeteringParams(List.of(new PointF(1.5f, 0.5f)), List.of(), List.of(), 0);
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> controller.startFocusAndMetering(outside).get());
        assertTrue(refused.getCause() instanceof IllegalArgumentException);
        // Marking the controller inactive makes a valid request fail with a CameraException
        // instead.
        controller.active = false;
        ExecutionException inactive = assertThrows(ExecutionException.class,
                () -> controller.startFocusAndMetering(CENTRE).get());
        assertTrue(inactive.getCause() instanceof CameraException);
    }

    @Test
    public void autoCancelEndsTheRequestAndWaitsForTheDefaultAfMode() throws Exception {
        CompletableFuture<FocusResult> request =
                controller.startFocusAndMetering(new MeteringParams(CENTRE.afPoints, List.of(), List.of(), 3000));
        settle();
        scheduler.submit((Runnable) controller.delayFuture).get();
        assertTrue(assertThrows(ExecutionException.class, request::get).getCause() instanceof CameraException);
        // Once the delay runs, the request fails and the AF regions are cleared to an empty array.
        assertEquals(0, controller.afRects.length);
        // The lock listener stays registered after the cancel. It is removed by the next capture
        // result, which here reports continuous-picture mode.
        assertTrue(session.listeners.contains(controller.lockListener));
        frame(CONTROL_AF_STATE_ACTIVE_SCAN);
        assertFalse(session.listeners.contains(controller.lockListener));
    }
}
