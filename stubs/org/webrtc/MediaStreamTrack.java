// Stand-in for WebRTC's MediaStreamTrack: a track's enabled flag, without the native track.
package org.webrtc;

public class MediaStreamTrack {
  private volatile boolean enabled = true;

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public void dispose() {}
}
