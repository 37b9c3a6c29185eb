// Stand-in for WebRTC's VideoTrack: keeps its sinks and hands them each frame its source captures.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final VideoSource source;
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(VideoSource source) {
    this.source = source;
    source.addTrack(this);
  }

  public void addSink(VideoSink sink) {
    if (!sinks.contains(sink)) sinks.add(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  void deliver(VideoFrame frame) {
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  @Override
  public void dispose() {
    sinks.clear();
    source.removeTrack(this);
  }
}
