/*
 * Audio processor that multiplies every 16-bit sample by a fixed gain. onConfigure rejects any input
 * format whose encoding isn't 16-bit PCM.
 */
package app.background;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class GainAudioProcessor extends BaseAudioProcessor {
    public final float gain;

    public GainAudioProcessor(float gain) {
        this.gain = gain;
    }

    @Override
    public final AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }
        return inputAudioFormat;
    }

    @Override
    public final void queueInput(ByteBuffer inputBuffer) {
        int position = inputBuffer.remaining();
        ByteBuffer output = replaceOutputBuffer(position).order(inputBuffer.order());
        // Each sample is scaled, rounded by roundToInt and limited to the short range, so 20000 × 2
        // = 40000 becomes 32767. An odd trailing byte is skipped by the position jump below.
        while (inputBuffer.remaining() >= 2) {
            float f = inputBuffer.getShort() * this.gain;
            int gained = MathKt.roundToInt(f);
            short clamped = (short) RangesKt.coerceIn(gained, Short.MIN_VALUE, Short.MAX_VALUE);
            output.putShort(clamped);
        }
        inputBuffer.position(inputBuffer.limit());
        output.flip();
    }
}
