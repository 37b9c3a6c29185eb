// Stand-in for WebRTC's MediaStream: a group of local tracks (the plugin keeps it under its id).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<VideoTrack> videoTracks = new ArrayList<>();

  public boolean addTrack(VideoTrack track) {
    return videoTracks.add(track);
  }
}
