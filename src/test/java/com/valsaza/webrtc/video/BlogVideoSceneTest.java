/*
 * Tests BlogVideoScene composing two local camera tracks and an optional RGBA overlay into one 8x8
 * output track. cameras registers two started video sources as camera0 and camera1, and capture
 * pushes an 8x8 I420 frame of uniform luma and neutral chroma into one. output hooks a sink on the
 * scene's published track that copies each output frame's luma into a 64-byte array, which the
 * test reads after capturing. Luma above 127 is read with & 0xff because Java bytes are signed.
 */
package com.valsaza.webrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.valsaza.webrtc.StateProvider;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.JavaI420Buffer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class BlogVideoSceneTest {
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    private final StateProvider state = new StateProvider(RuntimeEnvironment.getApplication(), factory);

    /**
     * Only layout and overlay vary; size, fps and the two input track ids are fixed.
     */
    private static Map<String, Object> scene(String layout, byte[] rgba) {
        Map<String, Object> arg = new HashMap<>();
        arg.put("width", 8);
        arg.put("height", 8);
        arg.put("fps", 24);
        arg.put("layout", layout);
        arg.put("tracks", List.of("camera0", "camera1"));
        arg.put("rgba", rgba);
        return arg;
    }

    /** The luma plane of the scene's next output frame, read from its published track. */
    private byte[] output(Map<String, Object> created) {
        // Track id from the first videoTracks entry of the map create returned.
        String id = (String) ((Map<?, ?>) ((List<?>) created.get("videoTracks")).get(0)).get("id");
        byte[] luma = new byte[64];
        ((VideoTrack) state.getLocalTrack(id).track).addSink(frame -> {
            VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
            buffer.getDataY().get(luma);
            buffer.release();
        });
        return luma;
    }

    private static void capture(VideoSource camera, int luma) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(8, 8);
        // The 8x8 luma plane gets one value; the chroma planes are 4x4, 16 bytes each, set to 128,
        // the neutral value.
        for (int i = 0; i < 64; i++) buffer.getDataY().put(i, (byte) luma);
        for (int i = 0; i < 16; i++) {
            buffer.getDataU().put(i, (byte) 128);
            buffer.getDataV().put(i, (byte) 128);
        }
        camera.getCapturerObserver().onFrameCaptured(new VideoFrame(buffer, 0, 1L));
        buffer.release();
    }

    private VideoSource[] cameras() {
        VideoSource[] cameras = new VideoSource[2];
        for (int i = 0; i < 2; i++) {
            cameras[i] = factory.createVideoSource(false);
            // Marks each source started so it takes frames.
            cameras[i].getCapturerObserver().onCapturerStarted(true);
            state.putLocalTrack("camera" + i,
                    new LocalVideoTrack(factory.createVideoTrack("camera" + i, cameras[i])));
        }
        return cameras;
    }

    @Test
    public void composesBothInputsAndOverlayIntoTheOutputTrack() {
        VideoSource[] cameras = cameras();
        Map<String, BlogVideoScene> scenes = new HashMap<>();
        byte[] rgba = new byte[8 * 8 * 4];
        // Only overlay pixel (0, 0) is opaque white; every other byte stays zero, fully
        // transparent.
        rgba[0] = rgba[1] = rgba[2] = rgba[3] = (byte) 255;
        // Both scenes share one scenes map.
        byte[] pip = output(BlogVideoScene.create(state, scene("pip", rgba), scenes));
        byte[] split = output(BlogVideoScene.create(state, scene("split", null), scenes));

        // Input 1 is fed first, then input 0.
        capture(cameras[1], 200);
        capture(cameras[0], 50);
        // pip: input 0 fills the frame, input 1 the 2x2 inset at (4, 4), a white overlay pixel at (0, 0).
        assertEquals(235, pip[0] & 0xff);
        assertEquals(50, pip[1]);
        // Pixel (5, 5) lies in the inset and shows input 1's 200; pixel (3, 3) lies outside it.
        assertEquals(200, pip[5 * 8 + 5] & 0xff);
        assertEquals(50, pip[3 * 8 + 3]);
        // split: input 0 on the left half, input 1 on the right.
        assertEquals(50, split[3 * 8 + 3]);
        // Columns 0..3 come from input 0, columns 4..7 from input 1.
        assertEquals(200, split[3 * 8 + 4] & 0xff);

        // A third scene into the same map is refused with scene_busy.
        IllegalArgumentException busy = assertThrows(IllegalArgumentException.class,
                () -> BlogVideoScene.create(state, scene("single", null), scenes));
        assertEquals("scene_busy", busy.getMessage());
    }

    @Test
    public void disabledSecondInputLeavesTheFirstAlone() {
        VideoSource[] cameras = cameras();
        // camera1's track is disabled before the scene is created.
        state.getLocalTrack("camera1").track.setEnabled(false);
        byte[] pip = output(BlogVideoScene.create(state, scene("pip", null), new HashMap<>()));
        capture(cameras[1], 200);
        capture(cameras[0], 50);
        // The inset position keeps input 0's value 50 instead of 200.
        assertEquals(50, pip[5 * 8 + 5]);
    }
}
