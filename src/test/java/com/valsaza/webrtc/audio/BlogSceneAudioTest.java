/*
 * Tests BlogSceneAudio, which writes queued PCM into the frames passed to process, turns its track
 * on or off by input format and microphone, and synthesizes text into a WAV through TextToSpeech.
 * Queued chunks carry a generation and a sequence number that must follow on from the last. The
 * shadow speech engine feeds three 16-bit mono samples at 24 kHz to the listener in two chunks, so
 * the WAV layout can be checked byte for byte.
 */
package com.valsaza.webrtc.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import app.velrinia.mobile.DartReply;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.webrtc.AudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlogSceneAudioTest.SpeechEngine.class)
public class BlogSceneAudioTest {
    /**
     * Owner id of 32 hex digits passed to every instance.
     */
    private static final String OWNER = "0123456789abcdef0123456789abcdef";

    /** The device's speech engine: renders the text as three 24 kHz samples fed to the listener. */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech {
        @Implementation
        protected int synthesizeToFile(CharSequence text, Bundle params, ParcelFileDescriptor out, String id) {
            UtteranceProgressListener listener = getUtteranceProgressListener();
            listener.onStart(id);
            listener.onBeginSynthesis(id, 24_000, AudioFormat.ENCODING_PCM_16BIT, 1);
            // Little-endian 16-bit samples 1 and 2, then sample 3 in the next chunk: six PCM bytes
            // in all.
            listener.onAudioAvailable(id, new byte[] {1, 0, 2, 0});
            listener.onAudioAvailable(id, new byte[] {3, 0});
            listener.onDone(id);
            return TextToSpeech.SUCCESS;
        }
    }

    /**
     * Little-endian 16-bit PCM whose sample i is (first + i) * 10, e.g. ramp(240, 2) gives 2400
     * and 2410; above 3276 the short cast would wrap, and the ramps here stay below that.
     */
    private static byte[] ramp(int first, int samples) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) pcm.putShort((short) ((first + i) * 10));
        return pcm.array();
    }

    @Test
    public void mixesQueuedPcmIntoTenMillisecondFrames() {
        AudioTrack track = new AudioTrack();
        BlogSceneAudio audio = new BlogSceneAudio(OWNER, track, false);
        // The track starts disabled and a 44.1 kHz mono input leaves it so; 16 kHz mono enables
        // it.
        assertFalse(track.enabled());
        audio.initialize(44_100, 1);
        assertFalse(track.enabled());
        audio.initialize(16_000, 1);
        assertTrue(track.enabled());

        // Two chunks of 240 samples, sequences 0 and 1 of generation 1, queue 480 samples valued
        // 0, 10, ..., 4790.
        audio.enqueue(1, 0, ramp(0, 240));
        audio.enqueue(1, 1, ramp(240, 240));
        // Sequence 3 skips 2 and is refused.
        assertThrows(IllegalArgumentException.class, () -> audio.enqueue(1, 3, ramp(0, 2)));
        // 640 bytes hold 160 floats, 10 ms at 16 kHz.
        ByteBuffer frame = ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder());
        // Output sample i takes queued sample 3i, whose value is 3i * 10, hence 30f * i unscaled
        // below.
        audio.process(1, 160, frame);
        // 48 kHz down to 16 kHz: every third queued sample.
        for (int i = 0; i < 160; i++) assertEquals(30f * i, frame.getFloat(i * 4), 0f);
        // played_frames counts queued samples consumed: all 480 went into one 10 ms output frame.
        assertEquals(480L, audio.status().get("played_frames"));

        // After clear, generation 1 cannot resume at sequence 2; a new generation 2 starting at
        // sequence 0 is accepted and reported.
        audio.clear();
        assertThrows(IllegalArgumentException.class, () -> audio.enqueue(1, 2, ramp(0, 2)));
        audio.enqueue(2, 0, ramp(0, 2));
        assertEquals(2L, audio.status().get("generation"));

        // With the microphone on, even the 44.1 kHz input keeps the track enabled.
        audio.setMicrophone(true);
        audio.initialize(44_100, 1);
        assertTrue(track.enabled());
    }

    @Test
    public void unsupportedFramesAreSilencedOnlyWithoutMicrophone() {
        BlogSceneAudio audio = new BlogSceneAudio(OWNER, new AudioTrack(), false);
        // Two channels are not supported here.
        audio.initialize(16_000, 2);
        ByteBuffer frame = ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder());
        // Seeds the first float with 7 to see whether process touches the frame.
        frame.putFloat(0, 7f);
        audio.process(1, 160, frame);
        // Without the microphone the unsupported frame is overwritten with silence.
        assertEquals(0f, frame.getFloat(0), 0f);
        audio.setMicrophone(true);
        frame.putFloat(0, 7f);
        audio.process(1, 160, frame);
        // With the microphone on, the frame passes through untouched.
        assertEquals(7f, frame.getFloat(0), 0f);
    }

    @Test
    public void synthesizesTextIntoOneWav() {
        // Marks Russian as available to the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ru-RU"));
        BlogSceneAudio audio = new BlogSceneAudio(OWNER, new AudioTrack(), true);
        DartReply result = new DartReply();
        // A 701-character text is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> audio.synthesize(
                RuntimeEnvironment.getApplication(), "a".repeat(701), "", 100, result));

        audio.synthesize(RuntimeEnvironment.getApplication(), "Привет", "", 150, result);
        // The init callback is fired by hand and the main looper drained so synthesis and the
        // reply run.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        // A null code means no error was reported.
        assertEquals(null, result.code);
        byte[] wav = (byte[]) ((Map<?, ?>) result.value).get("wav");
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 6 PCM bytes makes 50; RIFF size at offset 4 is 50 - 8 = 42, sample
        // rate 24000 at 24, byte rate 24000 * 2 bytes * 1 channel = 48000 at 28, data length 6 at
        // 40, and offset 48 holds the third sample, 3.
        assertEquals(50, wav.length);
        assertEquals(42, header.getInt(4));
        assertEquals(24_000, header.getInt(24));
        assertEquals(48_000, header.getInt(28));
        assertEquals(6, header.getInt(40));
        assertEquals(3, header.getShort(48));
    }
}
