/*
 * Audio processor that multiplies every 16-bit sample by a fixed gain. i rejects any input format
 * whose c field isn't 2.
 */
package app.background;

import java.nio.ByteBuffer;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class GainAudioProcessor extends M0.o_2 {
    public final float gain;

    public GainAudioProcessor(float gain) {
        this.gain = gain;
    }

    @Override
    public final M0.k_2 i(M0.k_2 inputAudioFormat) throws M0.m_2 {
        if (inputAudioFormat.c != 2) {
            throw new M0.m_2(inputAudioFormat);
        }
        return inputAudioFormat;
    }

    @Override
    public final void e(ByteBuffer inputBuffer) {
        int position = inputBuffer.remaining();
        ByteBuffer output = m(position).order(inputBuffer.order());
        // Each sample is scaled, rounded by roundToInt and limited to the short range, so 20000 × 2
        // = 40000 becomes 32767. An odd trailing byte is skipped by the position jump below.
        while (inputBuffer.remaining() >= 2) {
            float f = inputBuffer.getShort() * this.gain;
            int gained = MathKt.roundToInt(f);
            short clamped = (short) RangesKt.coerceIn(gained, -32768, 32767);
            output.putShort(clamped);
        }
        inputBuffer.position(inputBuffer.limit());
        output.flip();
    }
}
