// Stand-in for Media3's AudioProcessor: the input a processor takes and the output it gives, the
// format it is configured with, and the exception for a format it cannot take.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

public interface AudioProcessor {
    void queueInput(ByteBuffer inputBuffer);

    ByteBuffer getOutput();

    final class AudioFormat {
        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }
    }

    final class UnhandledAudioFormatException extends Exception {
        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled input format: encoding " + inputAudioFormat.encoding);
        }
    }
}
