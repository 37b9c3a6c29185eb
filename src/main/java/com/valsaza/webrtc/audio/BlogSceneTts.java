/*
 * Renders one text string to speech in memory and delivers it to a MethodChannel.Result as a single WAV byte
 * array. The constructor validates its arguments and creates a TextToSpeech engine. The engine's
 * init callback, run on the main looper, sets language, voice and rate, then starts synthesis into
 * a discarded file. Audio arrives through onBeginSynthesis and onAudioAvailable and is collected
 * in pieces. onDone, an error, a stop, cancel or a 55-second timeout all end in finish on the main
 * looper, which reports to the sink exactly once.
 */
package com.valsaza.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.MethodChannel;

public final class BlogSceneTts extends UtteranceProgressListener {
    /**
     * Returns false once the result is no longer wanted; it is checked at init, in each audio
     * callback and again in finish.
     */
    private final BooleanSupplier current;
    private final MethodChannel.Result result;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech engine;
    private ParcelFileDescriptor sink;
    private final List<byte[]> pieces = new ArrayList<>();
    private final String utterance = UUID.randomUUID().toString();
    private int rate;
    private int channels;
    /**
     * Total bytes collected. It is capped both by a fixed size and by 180 seconds of audio at the
     * reported rate.
     */
    private int bytes;
    private boolean finished;

    public BlogSceneTts(
            final Context context,
            final String text,
            final String requestedVoice,
            final int ratePercent,
            final BooleanSupplier current,
            final MethodChannel.Result result
    ) {
        this.current = current;
        this.result = result;
        // Requires API 30 or later, non-empty text of at most 700 characters, a non-null voice
        // name of at most 120 characters (empty means the engine default) and a rate from 50 to
        // 200 percent. A failure throws before any engine is created, so result is never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || text == null
                || text.isEmpty()
                || text.length() > 700
                || requestedVoice == null
                || requestedVoice.length() > 120
                || ratePercent < 50
                || ratePercent > 200) {
            throw new IllegalArgumentException("scene_tts_arguments");
        }
        // The init listener posts to the main looper and first checks finished, because cancel or
        // the timeout may already have ended the run.
        engine = new TextToSpeech(context, status -> main.post(() -> {
            synchronized (this) {
                if (finished) {
                    return;
                }
            }
            if (status != TextToSpeech.SUCCESS || !current.getAsBoolean()) {
                cancel();
                return;
            }
            try {
                // The language is fixed to one locale tag; a negative setLanguage result fails the
                // run.
                if (engine.setLanguage(Locale.forLanguageTag("ru-RU")) < 0) {
                    throw new IllegalStateException();
                }
                if (!requestedVoice.isEmpty()) {
                    Voice selected = null;
                    // When a voice is named, only an exact name match that works offline is
                    // accepted; if several voices match, the last one wins.
                    for (final Voice candidate : engine.getVoices()) {
                        if (candidate.getName().equals(requestedVoice)
                                && !candidate.isNetworkConnectionRequired()) {
                            selected = candidate;
                        }
                    }
                    if (selected == null
                            || engine.setVoice(selected) != TextToSpeech.SUCCESS) {
                        throw new IllegalStateException();
                    }
                } else if (engine.getVoice() == null
                        || engine.getVoice().isNetworkConnectionRequired()) {
                    throw new IllegalStateException();
                }
                // ratePercent becomes the engine's speed multiplier, so 150 becomes 1.5.
                if (engine.setSpeechRate(ratePercent / 100f) != TextToSpeech.SUCCESS) {
                    throw new IllegalStateException();
                }
                engine.setOnUtteranceProgressListener(this);
                // Audio is collected through onAudioAvailable; the file output itself is discarded.
                sink = ParcelFileDescriptor.open(
                        new File("/dev/null"),
                        ParcelFileDescriptor.MODE_WRITE_ONLY
                );
                if (engine.synthesizeToFile(
                        text,
                        new Bundle(),
                        sink,
                        utterance
                ) != TextToSpeech.SUCCESS) {
                    cancel();
                }
            } catch (final Exception ignored) {
                cancel();
            }
        }));
        // If the run has not finished within 55 seconds, it is cancelled; finish removes this
        // pending callback.
        main.postDelayed(this::cancel, 55_000L);
    }

    @Override
    public void onStart(final String utteranceId) {
    }

    /**
     * Accepts only this run's utterance as 16-bit mono at one of the listed rates, and cancels
     * otherwise. rate stays zero until this check passes, which makes onAudioAvailable reject any
     * audio that arrives earlier.
     */
    @Override
    public synchronized void onBeginSynthesis(
            final String utteranceId,
            final int sampleRateInHz,
            final int audioFormat,
            final int channelCount
    ) {
        if (finished) {
            return;
        }
        if (!utteranceId.equals(utterance)
                || !current.getAsBoolean()
                || audioFormat != AudioFormat.ENCODING_PCM_16BIT
                || channelCount != 1
                || !Arrays.asList(16_000, 22_050, 24_000, 32_000, 44_100, 48_000)
                        .contains(sampleRateInHz)) {
            cancel();
            return;
        }
        rate = sampleRateInHz;
        channels = channelCount;
    }

    @Override
    public synchronized void onAudioAvailable(
            final String utteranceId,
            final byte[] audio
    ) {
        if (finished) {
            return;
        }
        // Example at 24000 Hz: the time limit is 24000 * 2 * 180 = 8640000 bytes, so the fixed cap
        // of 8388564 applies first. At 16000 Hz the 5760000-byte time limit is the lower one.
        if (!utteranceId.equals(utterance)
                || !current.getAsBoolean()
                || rate == 0
                || channels != 1
                || (audio.length & 1) != 0
                || bytes + audio.length > 8_388_564
                || bytes + audio.length > rate * 2 * 180) {
            cancel();
            return;
        }
        pieces.add(audio.clone());
        bytes += audio.length;
    }

    @Override
    public void onDone(final String utteranceId) {
        // Counts as success only if the id matches this run; like every other ending, it moves to
        // the main looper.
        main.post(() -> finish(utteranceId.equals(utterance)));
    }

    @Override
    public void onError(final String utteranceId) {
        cancel();
    }

    @Override
    public void onStop(final String utteranceId, final boolean interrupted) {
        cancel();
    }

    /**
     * Callable from any thread, because it only posts finish(false); once the run has finished,
     * this has no effect.
     */
    public void cancel() {
        main.post(() -> finish(false));
    }

    /**
     * Runs on the main looper. Success also requires the supplier to still return true, a known
     * rate and at least one byte; otherwise result receives an error. In every case the pieces are
     * zeroed, the engine is stopped and shut down, the sink is closed, and all pending callbacks
     * on this handler are removed, including the timeout.
     */
    private synchronized void finish(final boolean success) {
        if (finished) {
            return;
        }
        finished = true;
        final boolean valid = success && current.getAsBoolean()
                && rate > 0
                && bytes > 0;
        byte[] wav = null;
        if (valid) {
            // 44-byte RIFF/WAVE header for 16-bit PCM, followed by the collected samples.
            wav = new byte[44 + bytes];
            final ByteBuffer buffer = ByteBuffer.wrap(wav)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // The chunk-size field is 36 + bytes, which is the whole array length minus eight.
            buffer.putInt(0x46464952)
                    .putInt(36 + bytes)
                    .putInt(0x45564157)
                    .putInt(0x20746d66)
                    .putInt(16)
                    .putShort((short) 1)
                    .putShort((short) channels);
            // Example at 24000 Hz mono: the byte rate is 48000 and the block align is 2, with 16
            // bits per sample, followed by the data length.
            buffer.putInt(rate)
                    .putInt(rate * channels * 2)
                    .putShort((short) (channels * 2))
                    .putShort((short) 16)
                    .putInt(0x61746164)
                    .putInt(bytes);
            for (final byte[] piece : pieces) {
                buffer.put(piece);
            }
        }
        // Pieces are zeroed and dropped even on success, since by then they have already been
        // copied into wav.
        for (final byte[] piece : pieces) {
            Arrays.fill(piece, (byte) 0);
        }
        pieces.clear();
        bytes = 0;
        if (engine != null) {
            engine.stop();
            engine.shutdown();
            engine = null;
        }
        try {
            if (sink != null) {
                sink.close();
            }
        } catch (final Exception ignored) {
        }
        sink = null;
        main.removeCallbacksAndMessages(null);
        if (valid) {
            final Map<String, Object> payload = new HashMap<>();
            payload.put("wav", wav);
            result.success(payload);
        } else {
            result.error("scene_tts_unavailable", "Stream voice unavailable", null);
        }
    }
}
