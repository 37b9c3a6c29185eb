/*
 * Checks two effects under Robolectric. VideoTransformProvider must give the expected output size
 * and matrix for a 1920 by 1080 frame. GainAudioProcessor must amplify and clamp 16-bit PCM and
 * refuse any other encoding.
 */
package app.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Matrix;
import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;
import androidx.media3.common.util.Size;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each test plays Media3's transformer, which calls these effects while it encodes.
@RunWith(RobolectricTestRunner.class)
public class Media3EffectsTest {
    @Test
    public void fullHdFrameIsFittedTurnedAndCropped() {
        VideoTransformProvider transform = new VideoTransformProvider(
                Map.of("aspectRatio", 1, "rotationDegrees", 90, "cropLeft", 0.5));
        Size size = transform.configure(1920, 1080);
        assertEquals(540, size.getWidth());
        assertEquals(1080, size.getHeight());
        // getValues fills the 3x3 matrix row by row, so the expectation reads x' = 2y - 1 and y' =
        // -(1920/1080)x with no perspective; the 1e-4 tolerance covers float rounding.
        float[] values = new float[9];
        transform.getMatrix(0).getValues(values);
        assertArrayEquals(new float[] {0f, 2f, -1f, -1920f / 1080, 0f, 0f, 0f, 0f, 1f}, values, 1e-4f);
    }

    @Test
    public void pcm16IsAmplifiedAndClampedAndOtherFormatsRefused() throws Exception {
        GainAudioProcessor processor = new GainAudioProcessor(2f);
        AudioFormat pcm16 = new AudioFormat(48000, 1, C.ENCODING_PCM_16BIT);
        assertEquals(pcm16, processor.onConfigure(pcm16));
        // Only 16-bit PCM is accepted; the literal encoding 4 must throw.
        assertThrows(UnhandledAudioFormatException.class, () -> processor.onConfigure(new AudioFormat(48000, 1, 4)));
        ByteBuffer input = ByteBuffer.allocate(6).order(ByteOrder.nativeOrder());
        input.putShort((short) 1000).putShort((short) 20000).putShort((short) -20000).flip();
        processor.queueInput(input);
        ByteBuffer output = processor.getOutput();
        // With gain 2, 1000 becomes 2000, 20000 becomes 40000 and clamps to 32767, and -20000
        // clamps to -32768; nothing must remain after the three samples.
        assertEquals(2000, output.getShort());
        assertEquals(32767, output.getShort());
        assertEquals(-32768, output.getShort());
        assertEquals(0, output.remaining());
    }
}
