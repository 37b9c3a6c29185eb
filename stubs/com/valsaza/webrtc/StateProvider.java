// Stand-in for the WebRTC plugin's StateProvider: the plugin's state that the scene classes share,
// holding the application context, the peer-connection factory and the local streams and tracks
// under fresh ids.
package com.valsaza.webrtc;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

public class StateProvider {
  private final Context context;
  private final PeerConnectionFactory factory;
  private final Map<String, MediaStream> localStreams = new ConcurrentHashMap<>();
  private final Map<String, LocalTrack> localTracks = new ConcurrentHashMap<>();

  public StateProvider(Context context, PeerConnectionFactory factory) {
    this.context = context.getApplicationContext();
    this.factory = factory;
  }

  public Context getApplicationContext() {
    return context;
  }

  public PeerConnectionFactory getPeerConnectionFactory() {
    return factory;
  }

  public String getNextStreamUUID() {
    String id;
    do {
      id = UUID.randomUUID().toString();
    } while (localStreams.containsKey(id));
    return id;
  }

  public String getNextTrackUUID() {
    String id;
    do {
      id = UUID.randomUUID().toString();
    } while (localTracks.containsKey(id));
    return id;
  }

  public void putLocalStream(String streamId, MediaStream stream) {
    localStreams.put(streamId, stream);
  }

  public void putLocalTrack(String trackId, LocalTrack track) {
    localTracks.put(trackId, track);
  }

  public LocalTrack getLocalTrack(String trackId) {
    return localTracks.get(trackId);
  }
}
