// Stand-in for WebRTC's PeerConnectionFactory: makes the local video sources, tracks and streams in
// plain Java; ids are the plugin's keys, kept by its StateProvider. No peer connections or codecs.
package org.webrtc;

public class PeerConnectionFactory {
  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(source);
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream();
  }
}
