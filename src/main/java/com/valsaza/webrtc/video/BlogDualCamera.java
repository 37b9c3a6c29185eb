/*
 * Opens a front and a rear camera together through Camera2, feeds each into its own WebRTC video
 * source, and answers the Flutter call with two local streams. start registers one instance per
 * StateProvider in OWNERS and runs open on a private handler thread. Camera callbacks, session
 * setup and teardown run on that worker, while track publishing and late rejections run on the
 * main looper. Closing is cooperative: close releases what it can, and maybeClosed finishes only
 * once setup has ended and both devices have reported onClosed, then frees the OWNERS slot and
 * answers waiting callers.
 */
package com.valsaza.webrtc.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.valsaza.webrtc.StateProvider;
import com.valsaza.webrtc.utils.EglUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.webrtc.MediaStream;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class BlogDualCamera {
  /**
   * Weakly keyed by StateProvider, so at most one live or still-closing instance exists per state;
   * start refuses a second one, and maybeClosed removes the entry only if it still maps to this
   * instance.
   */
  private static final Map<StateProvider, BlogDualCamera> OWNERS = new WeakHashMap<>();

  private final StateProvider state;
  private final MethodChannel.Result result;
  private final int fps;
  private final HandlerThread thread = new HandlerThread("blog-dual-camera");
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set by start after the thread starts and before anything is posted; camera callbacks, session
   * callbacks and close all run on its looper.
   */
  Handler worker;
  /**
   * Index 0 is always the front camera and index 1 the rear, matching the ids order in open; every
   * per-camera array shares that indexing.
   */
  private final CameraDevice[] cameras = new CameraDevice[2];
  private final CameraCaptureSession[] sessions = new CameraCaptureSession[2];
  private final SurfaceTextureHelper[] textures = new SurfaceTextureHelper[2];
  private final Surface[] surfaces = new Surface[2];
  private final VideoSource[] sources = new VideoSource[2];
  /**
   * True from just before openCamera until its first callback or throw; maybeClosed waits while
   * either is set, so closure cannot finish before the device arrives.
   */
  private final boolean[] pending = new boolean[2];
  private final Set<String> trackIds = new HashSet<>();
  /**
   * Wrapped callers from awaitClose, answered together when maybeClosed completes closure.
   */
  private final List<MethodChannel.Result> closeResults = new ArrayList<>();
  /**
   * Sensor orientation in degrees per camera, the base for the frame rotation set on each texture.
   */
  private final int[] sensor = new int[2];
  /**
   * Posted for 8000 ms in open and removed by publish or close, so a start that has not published
   * both cameras by then goes through fail.
   */
  private final Runnable timeout =
      () -> failCamera(this);

  /**
   * Counts sessions that reached a repeating request; it is only touched on the worker, and the
   * second one triggers publish.
   */
  private int configured;
  /**
   * Volatile because deliverFrame and the orientation listener read it outside the worker; close
   * sets it once, under the instance lock.
   */
  private volatile boolean closed;
  private OrientationEventListener orientation;
  /**
   * Guards the start result: publish or fail sets it, so the original call is answered once.
   */
  private boolean answered;
  /**
   * True while open is still wiring up cameras, which keeps maybeClosed from finishing mid-setup.
   */
  private boolean opening;
  /**
   * Set once tracks are handed to the state; from then on the track dispose override, not
   * maybeClosed, disposes the sources.
   */
  private boolean registered;
  /**
   * Once true, later awaitClose calls are answered immediately instead of being queued.
   */
  private boolean closureComplete;

  private BlogDualCamera(StateProvider state, MethodChannel.Result result, int fps) {
    this.state = state;
    this.result = result;
    this.fps = fps;
  }

  /**
   * Sent 3000 ms after a caller starts waiting; because the wrapper answers only once, this
   * reaches the caller only if closure has not completed first.
   */
  private static void rejectWhileClosing(MethodChannel.Result response) {
    response.error(
        "dual_camera_cleanup_pending", "Camera is still closing", null);
  }

  // Answers the callback once: when closing completes, or with an error after the timeout.
  private void awaitClose(MethodChannel.Result callback, boolean unavailable) {
    // With unavailable set, even a successful closure is reported as dual_camera_unavailable,
    // which is how fail answers the start call.
    final MethodChannel.Result result =
        new MethodChannel.Result() {
          private boolean sent;

          @Override public synchronized void success(Object data) {
            if (sent) return;
            sent = true;
            if (unavailable) {
              callback.error("dual_camera_unavailable",
                  "Two cameras unavailable", null);
            } else {
              callback.success(null);
            }
          }

          @Override public synchronized void error(String code, String message,
              Object details) {
            if (sent) return;
            sent = true;
            callback.error(code, message, null);
          }

          @Override public void notImplemented() {}
        };
    // The check and the add share the lock that maybeClosed holds while draining closeResults, so
    // a caller is either answered now or included in the drain.
    synchronized (this) {
      if (closureComplete) {
        result.success(null);
        return;
      }
      closeResults.add(result);
    }
    main.postDelayed(
        () -> rejectWhileClosing(result), 3000);
  }

  /**
   * Closure finishes only when close has run, open has left setup, no openCamera awaits a
   * callback, and both devices have cleared themselves in onClosed.
   */
  private void maybeClosed() {
    if (!closed || opening || pending[0] || pending[1]
        || cameras[0] != null || cameras[1] != null) {
      return;
    }
    synchronized (this) {
      if (closureComplete) return;
      closureComplete = true;
      // Unpublished sources have no track owning them, so they are disposed here; published ones
      // are disposed by their track.
      if (!registered) {
        for (VideoSource source : sources) {
          if (source != null) source.dispose();
        }
      }
      synchronized (OWNERS) {
        // The identity check keeps a newer instance registered for the same state from being
        // evicted.
        if (OWNERS.get(state) == this) OWNERS.remove(state);
      }
      for (MethodChannel.Result callback : closeResults) callback.success(null);
      closeResults.clear();
    }
    // quitSafely lets already queued worker tasks run before the looper stops.
    thread.quitSafely();
  }

  private void open(String frontId, String rearId) {
    CameraManager manager =
        (CameraManager)
            state.getApplicationContext()
                .getSystemService(Context.CAMERA_SERVICE);
    // This order fixes index 0 as front and 1 as rear for every array and for the rotation sign
    // below.
    String[] ids = {frontId, rearId};
    // Scheduled before any setup, so a camera that never calls back still ends in fail.
    worker.postDelayed(timeout, 8000);
    opening = true;
    try {
      orientation =
          new OrientationEventListener(state.getApplicationContext()) {
            @Override public void onOrientationChanged(int degrees) {
              if (degrees == ORIENTATION_UNKNOWN) return;
              // Rounds the device angle to the nearest quarter turn: 100 gives 145/90*90 = 90, and
              // 330 gives 360 % 360 = 0.
              int display = (degrees + 45) / 90 * 90 % 360;
              worker.post(
                  () -> {
                    if (closed) return;
                    for (int i = 0; i < 2; i++) {
                      if (textures[i] == null) continue;
                      // Front and rear turn opposite ways: with sensor 270 and display 90, the
                      // rear gets (270 - 90 + 360) % 360 = 180 and the front (270 + 90 + 360) %
                      // 360 = 0.
                      int turn = i == 0 ? display : -display;
                      textures[i].setFrameRotation(
                          (sensor[i] + turn + 360) % 360);
                    }
                  });
            }
          };

      for (int i = 0; i < 2; i++) {
        CameraCharacteristics characteristics =
            manager.getCameraCharacteristics(ids[i]);
        sensor[i] = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        StreamConfigurationMap configuration =
            characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Picks the largest-area output size within 1280x720: from 1920x1080, 1280x720 and 640x480
        // it takes 1280x720; if none fits, the throw below ends in fail.
        Size chosen = null;
        for (Size candidate :
            configuration.getOutputSizes(SurfaceTexture.class)) {
          if (candidate.getWidth() <= 1280 && candidate.getHeight() <= 720
              && (chosen == null
                  || candidate.getWidth() * candidate.getHeight()
                      > chosen.getWidth() * chosen.getHeight())) {
            chosen = candidate;
          }
        }
        if (chosen == null) throw new IllegalArgumentException("dual_format");

        sources[i] = state.getPeerConnectionFactory().createVideoSource(false);
        textures[i] =
            SurfaceTextureHelper.create(
                "blog-camera-" + i, EglUtils.getRootEglBaseContext());
        if (textures[i] == null) throw new IllegalStateException("dual_texture");
        textures[i].setTextureSize(chosen.getWidth(), chosen.getHeight());
        textures[i].setFrameRotation(sensor[i]);
        // The observer is told capture has started before frames can flow from startListening.
        sources[i].getCapturerObserver().onCapturerStarted(true);
        final int cameraIndex = i;
        // Frames go straight to this camera's source; deliverFrame drops them once closed.
        textures[i].startListening(
            frame -> deliverFrame(this, cameraIndex, frame));
        surfaces[i] = new Surface(textures[i].getSurfaceTexture());
        pending[i] = true;
        try {
          manager.openCamera(
              ids[i],
              new CameraDevice.StateCallback() {
            // Configuration waits for the second device; if closing already began, the late device
            // stays in cameras until onClosed, so maybeClosed keeps waiting.
            @Override public void onOpened(CameraDevice device) {
              pending[cameraIndex] = false;
              cameras[cameraIndex] = device;
              if (closed) {
                device.close();
              } else if (cameras[0] != null && cameras[1] != null) {
                configure(0);
                configure(1);
              }
            }

            @Override public void onDisconnected(CameraDevice device) {
              pending[cameraIndex] = false;
              // The device is recorded even on failure, so closure waits for its onClosed before
              // completing.
              cameras[cameraIndex] = device;
              fail();
              device.close();
            }

            @Override public void onError(CameraDevice device, int error) {
              pending[cameraIndex] = false;
              cameras[cameraIndex] = device;
              fail();
              device.close();
            }

            @Override public void onClosed(CameraDevice device) {
              // Clears the slot only if it still holds this device, then retries closure.
              if (cameras[cameraIndex] == device) cameras[cameraIndex] = null;
              maybeClosed();
            }
          }, worker);
        } catch (Exception e) {
          // Clears pending so a synchronous openCamera throw does not block closure, then rethrows
          // to the outer catch.
          pending[cameraIndex] = false;
          throw e;
        }
      }
      orientation.enable();
    } catch (Exception e) {
      // Any setup error, including no fitting size or no texture, fails the whole start; close
      // null-checks every slot, so partially filled arrays are still released.
      fail();
    } finally {
      // Runs after fail too, because close's own maybeClosed returned early while opening was set.
      opening = false;
      maybeClosed();
    }
  }

  private void configure(int i) {
    try {
      cameras[i].createCaptureSession(
          Collections.singletonList(surfaces[i]),
          new CameraCaptureSession.StateCallback() {
            // A session configured after close began is closed instead of used.
            @Override public void onConfigured(CameraCaptureSession session) {
              if (closed) {
                session.close();
                return;
              }
              sessions[i] = session;
              try {
                CaptureRequest.Builder request =
                    cameras[i].createCaptureRequest(
                        CameraDevice.TEMPLATE_RECORD);
                request.addTarget(surfaces[i]);
                request.set(
                    CaptureRequest.CONTROL_MODE,
                    CameraMetadata.CONTROL_MODE_AUTO);
                CameraManager manager =
                    (CameraManager)
                        state.getApplicationContext()
                            .getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics chars =
                    manager.getCameraCharacteristics(cameras[i].getId());
                // Narrowest available range that still contains the requested rate.
                Range<Integer> best = null;
                Range<Integer>[] ranges =
                    chars.get(
                        CameraCharacteristics
                            .CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (ranges != null) {
                  for (Range<Integer> range : ranges) {
                    // Among ranges containing fps, keeps the lowest upper bound, first on ties:
                    // for fps 24 over [15,30], [24,24], [7,30] it picks [24,24]; with no match the
                    // template default stays.
                    if (range.getLower() <= fps && range.getUpper() >= fps
                        && (best == null
                            || range.getUpper() < best.getUpper())) {
                      best = range;
                    }
                  }
                }
                if (best != null) {
                  request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, best);
                }
                session.setRepeatingRequest(request.build(), null, worker);
                configured++;
                // Both configure callbacks run on worker, so the counter needs no lock.
                if (configured == 2) publish();
              } catch (Exception e) {
                fail();
              }
            }

            @Override public void onConfigureFailed(CameraCaptureSession session) {
              session.close();
              fail();
            }
          }, worker);
    } catch (Exception e) {
      fail();
    }
  }

  /**
   * Cancels the timeout before handing off to the main thread; a close that races in afterwards is
   * caught by publishTracks checking closed.
   */
  private void publish() {
    if (closed || answered) return;
    answered = true;
    worker.removeCallbacks(timeout);
    main.post(() -> publishTracks(this));
  }

  /**
   * The first failure queues the start result to be answered with dual_camera_unavailable once
   * closure completes; later failures only repeat close, which returns early.
   */
  private void fail() {
    boolean alreadyAnswered = answered;
    answered = true;
    if (!alreadyAnswered) {
      awaitClose(result, true);
    }
    close();
  }

  /**
   * Per camera, releases the session, device, texture and surface; sources are only told capture
   * stopped, since who disposes them depends on whether tracks were published.
   */
  final void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    worker.removeCallbacks(timeout);
    if (orientation != null) orientation.disable();
    for (int i = 0; i < 2; i++) {
      if (sessions[i] != null) {
        sessions[i].close();
        sessions[i] = null;
      }
      // The slot is not cleared here: it empties in onClosed, which maybeClosed relies on.
      if (cameras[i] != null) cameras[i].close();
      if (textures[i] != null) {
        textures[i].stopListening();
        textures[i].dispose();
        textures[i] = null;
      }
      if (surfaces[i] != null) {
        surfaces[i].release();
        surfaces[i] = null;
      }
      if (sources[i] != null) sources[i].getCapturerObserver().onCapturerStopped();
    }
    maybeClosed();
  }

  /**
   * The camera ids come from the capabilities map computed in start, not from the caller's data.
   */
  private static void startCamera(BlogDualCamera owner, Map<String, Object> data) {
    owner.open(
        (String) data.get("frontId"), (String) data.get("rearId"));
  }

  private static void deliverFrame(BlogDualCamera owner, int index, VideoFrame frame) {
    if (!owner.closed) owner.sources[index].getCapturerObserver().onFrameCaptured(frame);
  }

  private static void closeCamera(BlogDualCamera owner) {
    owner.close();
  }

  private static void failCamera(BlogDualCamera owner) {
    owner.fail();
  }

  /**
   * Holds the instance lock so closed cannot change between the check and the answer.
   */
  private static void publishTracks(BlogDualCamera owner) {
    synchronized (owner) {
      if (owner.closed) {
        // Closing won the race; answered is already true, so the start call is reported
        // unavailable once closure completes.
        owner.awaitClose(owner.result, true);
        return;
      }
      List<Map<String, Object>> response = new ArrayList<>();
      for (int i = 0; i < 2; i++) {
        String trackId = owner.state.getNextTrackUUID();
        String streamId = owner.state.getNextStreamUUID();
        // Recorded so stop acts only on ids from this instance.
        owner.trackIds.add(trackId);
        VideoTrack track =
            owner.state
                .getPeerConnectionFactory()
                .createVideoTrack(trackId, owner.sources[i]);
        MediaStream stream =
            owner.state.getPeerConnectionFactory().createLocalMediaStream(streamId);
        stream.addTrack(track);
        owner.state.putLocalStream(streamId, stream);
        VideoSource source = owner.sources[i];
        owner.state.putLocalTrack(
            trackId,
            new LocalVideoTrack(track) {
              private boolean disposed;

              @Override
              public synchronized void dispose() {
                if (disposed) return;
                disposed = true;
                // The source is disposed only after close has stopped its frames on the worker;
                // once the worker has quit, closure is complete and it is disposed here.
                boolean posted = owner.worker.post(
                    () -> {
                      closeCamera(owner);
                      source.dispose();
                    });
                super.dispose();
                if (!posted) source.dispose();
              }
            });
        Map<String, Object> trackInfo = new HashMap<>();
        trackInfo.put("id", trackId);
        trackInfo.put("label", "BLOG camera");
        trackInfo.put("kind", "video");
        trackInfo.put("enabled", true);
        Map<String, Object> item = new HashMap<>();
        item.put("streamId", streamId);
        item.put("ownerTag", "local");
        item.put("videoTracks", Collections.singletonList(trackInfo));
        item.put("audioTracks", Collections.emptyList());
        response.add(item);
      }
      owner.registered = true;
      owner.result.success(response);
    }
  }

  public static void start(StateProvider state, Map<String, Object> data,
      MethodChannel.Result result) {
    int width = ((Number) data.get("width")).intValue();
    int height = ((Number) data.get("height")).intValue();
    int fps = ((Number) data.get("fps")).intValue();
    BlogScenePixels.validateSize(width, height);
    // Requires fps 1 to 24, Android R or later, and a granted camera permission; these checks
    // throw rather than answering result.
    if (fps < 1 || fps > 24 || Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        || state.getApplicationContext()
                .checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
      throw new IllegalArgumentException("dual_camera_unavailable");
    }
    Map<String, Object> capabilities =
        BlogVideoScene.capabilities(state.getApplicationContext());
    if (!Boolean.TRUE.equals(capabilities.get("dualCamera"))) {
      throw new IllegalArgumentException("dual_camera_unavailable");
    }
    BlogDualCamera owner = new BlogDualCamera(state, result, fps);
    synchronized (OWNERS) {
      // An entry left by an earlier instance that is still closing blocks a new start.
      if (OWNERS.containsKey(state)) {
        result.error("dual_camera_cleanup_pending",
            "Camera is still closing", null);
        return;
      }
      OWNERS.put(state, owner);
    }
    // The looper exists only after the thread starts, so worker is created here, before open is
    // posted.
    owner.thread.start();
    owner.worker = new Handler(owner.thread.getLooper());
    owner.worker.post(() -> startCamera(owner, capabilities));
  }

  /**
   * An unknown state or track id succeeds immediately; otherwise the callback is queued before
   * close is posted, so it cannot miss the completion.
   */
  public static void stop(StateProvider state, String trackId,
      MethodChannel.Result callback) {
    BlogDualCamera owner;
    synchronized (OWNERS) {
      owner = OWNERS.get(state);
    }
    if (owner == null) {
      callback.success(null);
      return;
    }
    synchronized (owner) {
      if (!owner.trackIds.contains(trackId)) {
        callback.success(null);
        return;
      }
    }
    owner.awaitClose(callback, false);
    owner.worker.post(
        () -> closeCamera(owner));
  }
}
