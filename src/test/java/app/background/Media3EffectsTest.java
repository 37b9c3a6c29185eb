package app.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Matrix;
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
        O0.A_2 size = transform.g(1920, 1080);
        assertEquals(540, size.width);
        assertEquals(1080, size.height);
        float[] values = new float[9];
        transform.c().getValues(values);
        assertArrayEquals(new float[] {0f, 2f, -1f, -1920f / 1080, 0f, 0f, 0f, 0f, 1f}, values, 1e-4f);
    }

    @Test
    public void pcm16IsAmplifiedAndClampedAndOtherFormatsRefused() throws Exception {
        GainAudioProcessor processor = new GainAudioProcessor(2f);
        M0.k_2 pcm16 = new M0.k_2(2);
        assertEquals(pcm16, processor.i(pcm16));
        assertThrows(M0.m_2.class, () -> processor.i(new M0.k_2(4)));
        ByteBuffer input = ByteBuffer.allocate(6).order(ByteOrder.nativeOrder());
        input.putShort((short) 1000).putShort((short) 20000).putShort((short) -20000).flip();
        processor.e(input);
        ByteBuffer output = processor.getOutput();
        assertEquals(2000, output.getShort());
        assertEquals(32767, output.getShort());
        assertEquals(-32768, output.getShort());
        assertEquals(0, output.remaining());
    }
}
