// Stand-in for WebRTC's CapturerObserver: the side of a video source that a capturer feeds.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
