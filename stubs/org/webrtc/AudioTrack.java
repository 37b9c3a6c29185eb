// Stand-in for WebRTC's AudioTrack: an audio track that keeps its enabled flag; the audio itself
// runs through the plugin's audio processing hook, not through this object.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
