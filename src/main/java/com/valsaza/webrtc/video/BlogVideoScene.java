/*
 * Composites one or two local video tracks into a single outgoing WebRTC video track. Each input
 * feeds a sink that hands frames to accept, which keeps the newest I420 copy per input. Frames
 * from input 0 also drive output, throttled to fps: accept paints a black canvas, draws the inputs
 * per layout, blends the overlay and pushes the result into a video source. create wraps that
 * source in a registered local track whose dispose closes the scene, and capabilities reports
 * whether a front and rear camera can run concurrently.
 */
package com.valsaza.webrtc.video;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.valsaza.webrtc.LocalTrack;
import com.valsaza.webrtc.StateProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaStream;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** 合成多路输入，并作为一条视频轨进入 PeerConnection。 */
public final class BlogVideoScene {
    private final int width, height, fps;
    private final String layout;
    private final boolean[] mirrors;
    private final VideoTrack[] inputs;
    private final VideoSource source;
    private final VideoSink[] sinks;
    /**
     * Newest converted frame per input slot, owned by the scene: each is released when replaced or
     * on close.
     */
    private final VideoFrame.I420Buffer[] latest = new VideoFrame.I420Buffer[2];
    private final int[] rotations = new int[2];
    /**
     * System.nanoTime of each input's latest frame; input 1 counts as fresh for 500 ms after it.
     */
    private final long[] receivedAt = new long[2];
    /**
     * lastOutput is the nanoTime of the last emitted frame, used for throttling; outputFrames is
     * the count reported by status.
     */
    private long lastOutput, outputFrames;
    private byte[] overlay;
    private boolean closed;

    private BlogVideoScene(StateProvider state, List<String> tracks, Map<String, Object> arg) {
        width = ((Number) arg.get("width")).intValue();
        height = ((Number) arg.get("height")).intValue();
        fps = ((Number) arg.get("fps")).intValue();
        BlogScenePixels.validateSize(width, height);
        // One or two track ids are allowed and fps must be 1 to 24; a repeated id fails because
        // the set comes out smaller than the list.
        if (fps < 1 || fps > 24 || tracks.size() < 1 || tracks.size() > 2 ||
                new HashSet<>(tracks).size() != tracks.size()) throw new IllegalArgumentException("scene_inputs");
        layout = (String) arg.get("layout");
        if (!Arrays.asList("single", "split", "stacked", "pip").contains(layout))
            throw new IllegalArgumentException("scene_layout");
        List<?> mirr = (List<?>) arg.get("mirrors");
        // A missing or short mirrors list leaves that input unmirrored; only a Boolean TRUE entry
        // turns mirroring on.
        mirrors = new boolean[] {mirr != null && mirr.size() > 0 && Boolean.TRUE.equals(mirr.get(0)),
                mirr != null && mirr.size() > 1 && Boolean.TRUE.equals(mirr.get(1))};
        // Runs after width and height are set, because the overlay length is checked against them.
        setOverlay((byte[]) arg.get("rgba"));
        inputs = new VideoTrack[tracks.size()];
        sinks = new VideoSink[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            LocalTrack track = state.getLocalTrack(tracks.get(i));
            if (track == null || !(track.track instanceof VideoTrack)) throw new IllegalArgumentException("scene_track");
            inputs[i] = (VideoTrack) track.track;
        }
        source = state.getPeerConnectionFactory().createVideoSource(false);
        // The source is marked started before any sink is attached and frames can arrive.
        source.getCapturerObserver().onCapturerStarted(true);
        for (int i = 0; i < inputs.length; i++) {
            VideoSink sink = new SceneFrameSink(i, 1, this); sinks[i] = sink; inputs[i].addSink(sink);
        }
    }
    public static void onSceneFrame(BlogVideoScene s, int i, VideoFrame f) { s.handleFrame(i, f); }

    private synchronized void accept(int index, VideoFrame frame) {
        // A frame from a disabled input is dropped and that slot keeps its older stored frame.
        if (closed || !inputs[index].enabled()) return;
        long now = System.nanoTime();
        VideoFrame.I420Buffer converted = frame.getBuffer().toI420();
        // The old buffer is released only after conversion succeeds, so a failed conversion leaves
        // the previous frame in place.
        if (converted == null) return; if (latest[index] != null) latest[index].release();
        latest[index] = converted; rotations[index] = frame.getRotation(); receivedAt[index] = now;
        // Only input 0 triggers output, at most once per 1e9 / fps ns; at 24 fps that is
        // 41,666,666 ns, and closer frames only refresh the stored copy.
        if (index != 0 || now - lastOutput < 1000000000L / fps) return;
        lastOutput = now; JavaI420Buffer dstb = JavaI420Buffer.allocate(width, height);
        // dstb is released in the finally block whether or not the frame reaches the source.
        try {
            // Paints the canvas black (luma 16, chroma 128), with chroma planes at half the scene
            // size.
            BlogScenePixels.fill(dstb.getDataY(), dstb.getStrideY(), width, height, 16);
            BlogScenePixels.fill(dstb.getDataU(), dstb.getStrideU(), width / 2, height / 2, 128);
            BlogScenePixels.fill(dstb.getDataV(), dstb.getStrideV(), width / 2, height / 2, 128);
            // Input 1 is drawn only if it has a frame, is enabled and arrived within 500 ms;
            // otherwise the single layout is used.
            boolean two = inputs.length == 2 && latest[1] != null && inputs[1].enabled() && now - receivedAt[1] < 500000000L;
            String mode = two ? layout : "single";
            draw(latest[0], dstb, BlogScenePixels.rect(width, height, mode, 0), rotations[0], mirrors[0]);
            // With layout single, only input 0 is drawn even when input 1 is fresh.
            if (two && !mode.equals("single")) draw(latest[1], dstb, BlogScenePixels.rect(width, height, mode, 1), rotations[1], mirrors[1]);
            BlogScenePixels.overlay(overlay, width, height, dstb.getDataY(), dstb.getStrideY(),
                    dstb.getDataU(), dstb.getStrideU(), dstb.getDataV(), dstb.getStrideV());
            // Rotation is 0 because each input's rotation was applied while drawing; the timestamp
            // is taken from the triggering input 0 frame.
            VideoFrame out = new VideoFrame(dstb, 0, frame.getTimestampNs());
            source.getCapturerObserver().onFrameCaptured(out); outputFrames++;
        } finally { dstb.release(); }
    }

    public static Map<String, Object> capabilities(Context context) {
        Map<String, Object> r = new HashMap<>(); r.put("composition", Boolean.TRUE); r.put("dualCamera", Boolean.FALSE);
        // getConcurrentCameraIds needs API 30; any exception is swallowed and the defaults stand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try {
            CameraManager m = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (Set<String> set : m.getConcurrentCameraIds()) {
                String front = null, rear = null;
                // LENS_FACING 0 is front and 1 is back; within a set the last match of each wins,
                // and the first set holding both ends the search.
                for (String id : set) { Integer f = m.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING); if (Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(f)) front = id;
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(f)) rear = id; }
                if (front != null && rear != null) { r.put("dualCamera", Boolean.TRUE);
                    r.put("frontId", front); r.put("rearId", rear); break; }
            }
        } catch (Exception ignored) {}
        return r;
    }

    public static Map<String, Object> create(StateProvider state, Map<String, Object> arg, Map<String, BlogVideoScene> scenes) {
        List<String> tracks = (List<String>) arg.get("tracks");
        // At most two scenes may exist; the check runs before any track or stream is built.
        if (tracks == null || scenes.size() >= 2) throw new IllegalArgumentException("scene_busy");
        BlogVideoScene scene = new BlogVideoScene(state, tracks, arg);
        String streamId = state.getNextStreamUUID(), trackId = state.getNextTrackUUID();
        VideoTrack track = state.getPeerConnectionFactory().createVideoTrack(trackId, scene.source);
        MediaStream stream = state.getPeerConnectionFactory().createLocalMediaStream(streamId);
        stream.addTrack(track); state.putLocalStream(streamId, stream);
        // Disposing this track, only once, closes the scene, removes it from scenes, disposes the
        // track and then the source.
        state.putLocalTrack(trackId, new LocalVideoTrack(track) {
            private boolean disposed;
            @Override
            public synchronized void dispose() {
                if (disposed) return; disposed = true;
                scene.close(); scenes.remove(trackId); super.dispose(); scene.source.dispose();
            }
        });
        scenes.put(trackId, scene);
        Map<String, Object> td = new HashMap<>(); td.put("id", trackId); td.put("label", "BLOG outgoing scene");
        td.put("kind", "video"); td.put("enabled", Boolean.TRUE); td.put("settings", new HashMap<String, Object>() {{
            put("width", scene.width); put("height", scene.height); }});
        Map<String, Object> result = new HashMap<>(); result.put("streamId", streamId); result.put("ownerTag", "local");
        result.put("videoTracks", Collections.singletonList(td)); result.put("audioTracks", Collections.EMPTY_LIST);
        return result;
    }

    private static void draw(VideoFrame.I420Buffer src, JavaI420Buffer dst, int[] r, int rot, boolean mirror) {
        BlogScenePixels.plane(src.getDataY(), src.getStrideY(), src.getWidth(), src.getHeight(),
                dst.getDataY(), dst.getStrideY(), r, rot, mirror);
        int[] c = BlogScenePixels.chromaRect(r);
        // Source chroma sizes round up, so a 641x481 input has 321x241 chroma planes, drawn into
        // the rect chromaRect derives.
        BlogScenePixels.plane(src.getDataU(), src.getStrideU(), (src.getWidth() + 1) / 2, (src.getHeight() + 1) / 2,
                dst.getDataU(), dst.getStrideU(), c, rot, mirror);
        BlogScenePixels.plane(src.getDataV(), src.getStrideV(), (src.getWidth() + 1) / 2, (src.getHeight() + 1) / 2,
                dst.getDataV(), dst.getStrideV(), c, rot, mirror);
    }

    private void handleFrame(int index, VideoFrame frame) { accept(index, frame); }
    public void close() {
        synchronized (this) {
            // Setting closed first makes accept ignore frames that arrive before the sinks are
            // removed below.
            if (closed) return; closed = true; overlay = null;
            for (int i = 0; i < latest.length; i++) if (latest[i] != null) { latest[i].release(); latest[i] = null; }
            source.getCapturerObserver().onCapturerStopped();
        }
        // Sinks are removed outside the lock; frames delivered meanwhile return early because
        // closed is already set.
        for (int i = 0; i < inputs.length; i++) inputs[i].removeSink(sinks[i]);
    }
    public synchronized void setOverlay(byte[] value) {
        // null clears the overlay; otherwise it must hold four bytes per pixel, e.g. 640x360 needs
        // 921,600 bytes.
        if (value != null && value.length != width * height * 4) throw new IllegalArgumentException("scene_overlay");
        overlay = value;
    }
    public synchronized Map<String, Object> status() {
        Map<String, Object> r = new HashMap<>(); r.put("frames", outputFrames); r.put("closed", closed);
        // Uses the same 500 ms window as accept but does not check whether input 1 is enabled.
        r.put("secondaryFresh", inputs.length == 2 && latest[1] != null && System.nanoTime() - receivedAt[1] < 500000000L);
        return r;
    }
}
