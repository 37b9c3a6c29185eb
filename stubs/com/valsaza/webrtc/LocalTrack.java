// Stand-in for the WebRTC plugin's LocalTrack: a local track the plugin registers under an id.
package com.valsaza.webrtc;

import org.webrtc.MediaStreamTrack;

public class LocalTrack {
  public final MediaStreamTrack track;

  public LocalTrack(MediaStreamTrack track) {
    this.track = track;
  }

  public void dispose() {
    track.dispose();
  }
}
