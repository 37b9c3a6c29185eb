// Stand-in for the WebRTC plugin's LocalVideoTrack: a LocalTrack holding a video track.
package com.valsaza.webrtc.video;

import com.valsaza.webrtc.LocalTrack;

import org.webrtc.VideoTrack;

public class LocalVideoTrack extends LocalTrack {
  public LocalVideoTrack(VideoTrack track) {
    super(track);
  }
}
