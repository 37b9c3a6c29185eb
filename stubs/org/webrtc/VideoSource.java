// Stand-in for WebRTC's VideoSource: while its capturer has started, each captured frame goes to
// the sinks of every track made from this source.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
  private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile boolean started;
  private volatile boolean disposed;
  private final CapturerObserver observer =
      new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {
          started = success && !disposed;
        }

        @Override public void onCapturerStopped() {
          started = false;
        }

        @Override public void onFrameCaptured(VideoFrame frame) {
          if (!started) return;
          for (VideoTrack track : tracks) track.deliver(frame);
        }
      };

  VideoSource() {}

  /** A disposed source has released its native part, so using it is an error. */
  public CapturerObserver getCapturerObserver() {
    if (disposed) throw new IllegalStateException("video source used after dispose");
    return observer;
  }

  void addTrack(VideoTrack track) {
    tracks.add(track);
  }

  void removeTrack(VideoTrack track) {
    tracks.remove(track);
  }

  public void dispose() {
    disposed = true;
    started = false;
    tracks.clear();
  }
}
