// Stand-in for WebRTC's VideoSink: receives the frames of a video track.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
