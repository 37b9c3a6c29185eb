// Stand-in for the WebRTC plugin's AudioProcessingAdapter: only the hook interface through which
// WebRTC's audio thread hands each 10 ms frame of outgoing audio to an external processor.
package com.valsaza.webrtc.audio;

import java.nio.ByteBuffer;

public class AudioProcessingAdapter {
  public interface ExternalAudioFrameProcessing {
    void initialize(int sampleRateHz, int numChannels);

    void reset(int newRate);

    void process(int numBands, int numFrames, ByteBuffer buffer);
  }
}
