/*
 * Tests BlogDualCamera against two shadow cameras, front and rear, each rotated 90 degrees and
 * offering 1920x1080 and 1280x720 output. Without a concurrent pair, start throws at once. With
 * ConcurrentPair installed it opens both cameras and replies with two streams whose video tracks
 * are registered in StateProvider. A stop by one track id closes both devices, also when one
 * published track was disposed first; a closed device is recognised by createCaptureRequest
 * throwing IllegalStateException.
 */
package com.valsaza.webrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import app.velrinia.mobile.DartReply;
import com.valsaza.webrtc.StateProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class BlogDualCameraTest {
    /**
     * JUnit creates a new test object per test method, so each test gets its own StateProvider.
     */
    private final StateProvider state =
            new StateProvider(RuntimeEnvironment.getApplication(), new PeerConnectionFactory());
    /**
     * 640x480 at 24 fps, the request passed to every start.
     */
    private final Map<String, Object> size = Map.of("width", 640, "height", 480, "fps", 24);

    /** The device's part: it can run the front and the rear camera together. */
    @Implements(CameraManager.class)
    public static class ConcurrentPair extends ShadowCameraManager {
        @Implementation
        protected Set<Set<String>> getConcurrentCameraIds() {
            // One set holding both ids: the two may be opened together.
            return Set.of(Set.of("front", "rear"));
        }

        /**
         * Cameras opened through the shadow manager, read from its static createdCameras.
         */
        static Set<? extends CameraDevice> opened() {
            return createdCameras;
        }
    }

    @Before
    public void addCameras() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = (CameraManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Facing 0 is LENS_FACING_FRONT and 1 is LENS_FACING_BACK; the ids follow that order.
        for (int facing = 0; facing < 2; facing++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder()
                            .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).build());
            shadowOf(manager).addCamera(facing == 0 ? "front" : "rear", characteristics);
        }
    }

    @Test
    public void refusedWithoutAConcurrentPair() {
        // The default shadow lists no concurrent ids, so start throws before any reply.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> BlogDualCamera.start(state, size, new DartReply()));
        assertEquals("dual_camera_unavailable", refused.getMessage());
    }

    @Test
    @Config(shadows = ConcurrentPair.class)
    public void publishesBothCamerasAndStopsOnceTheyClosed() throws Exception {
        DartReply started = new DartReply();
        BlogDualCamera.start(state, size, started);
        // The reply's value lists one stream per camera.
        List<?> streams = (List<?>) started.await("start").ok();
        assertEquals(2, streams.size());
        String trackId = null;
        for (Object stream : streams) {
            // Each stream map carries videoTracks; the first entry's id names a local track in
            // state.
            Map<?, ?> track = (Map<?, ?>) ((List<?>) ((Map<?, ?>) stream).get("videoTracks")).get(0);
            // trackId ends as the last stream's id, which alone must stop both cameras.
            trackId = (String) track.get("id");
            assertTrue(state.getLocalTrack(trackId).track instanceof VideoTrack);
        }

        assertEquals(2, ConcurrentPair.opened().size());
        // While open, both devices accept capture requests.
        for (CameraDevice device : ConcurrentPair.opened()) device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

        DartReply stopped = new DartReply();
        // One track id stops the whole pair: both devices then throw.
        BlogDualCamera.stop(state, trackId, stopped);
        assertEquals(null, stopped.await("stop").ok());
        for (CameraDevice device : ConcurrentPair.opened()) {
            assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD));
        }
    }

    @Test
    @Config(shadows = ConcurrentPair.class)
    public void disposingAPublishedTrackClosesTheCamerasBeforeItsSource() throws Exception {
        DartReply started = new DartReply();
        BlogDualCamera.start(state, size, started);
        List<String> ids = new ArrayList<>();
        for (Object stream : (List<?>) started.await("start").ok()) {
            ids.add((String) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) stream).get("videoTracks")).get(0)).get("id"));
        }

        // The first published track is disposed through StateProvider before stopping by the
        // second id; the stop still replies null and both devices end closed.
        state.getLocalTrack(ids.get(0)).dispose();
        DartReply stopped = new DartReply();
        BlogDualCamera.stop(state, ids.get(1), stopped);
        assertEquals(null, stopped.await("stop").ok());
        for (CameraDevice device : ConcurrentPair.opened()) {
            assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD));
        }
    }
}
