/*
 * Connects an external audio-frame hook to a BlogScenePcm mixer that adds queued PCM to an
 * AudioTrack's audio, and can also produce speech through BlogSceneTts. Frame callbacks pass
 * straight through to the mixer, while enqueue, clear and close come from the owning side. With
 * the microphone off, the track is enabled only while the mixer reports a supported format, so the
 * track then carries only injected audio.
 */
package com.valsaza.webrtc.audio;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import org.webrtc.AudioTrack;

public final class BlogSceneAudio implements AudioProcessingAdapter.ExternalAudioFrameProcessing {
    public final String owner;
    private final AudioTrack track;
    private final BlogScenePcm pcm;
    private BlogSceneTts synthesis;
    /**
     * Copy of the mixer's format-supported flag after each initialize or reset. It is volatile
     * because the format callbacks write it and setMicrophone reads it.
     */
    private volatile boolean formatSupported;

    public BlogSceneAudio(final String owner, final AudioTrack track, final boolean microphone) {
        // owner must be exactly 32 lowercase hex characters; anything else, including null, is
        // rejected.
        if (owner == null || !owner.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("scene_audio_owner");
        }
        this.owner = owner;
        this.track = track;
        this.pcm = new BlogScenePcm(microphone);
        // Without a microphone the track starts disabled and is enabled only once initialize
        // reports a supported format.
        if (!microphone) {
            track.setEnabled(false);
        }
    }

    @Override
    public void initialize(final int sampleRate, final int channels) {
        pcm.initialize(sampleRate, channels);
        formatSupported = pcm.status()[1] == 1L;
        if (!pcm.microphone()) {
            track.setEnabled(formatSupported);
        }
    }

    @Override
    public void reset(final int sampleRate) {
        pcm.reset(sampleRate);
        formatSupported = pcm.status()[1] == 1L;
        if (!pcm.microphone()) {
            track.setEnabled(formatSupported);
        }
    }

    @Override
    public void process(final int sampleRate, final int channels, final ByteBuffer audio) {
        pcm.process(sampleRate, channels, audio);
    }

    public void enqueue(
            final long generation,
            final long sequence,
            final byte[] pcm16le
    ) {
        pcm.enqueue(generation, sequence, pcm16le);
    }

    /**
     * The mixer's clear bumps its generation, which already makes a running synthesis fail its
     * currency check; the synthesis is also cancelled here directly.
     */
    public void clear() {
        pcm.clear();
        if (synthesis != null) {
            synthesis.cancel();
            synthesis = null;
        }
    }

    public void close() {
        if (!pcm.microphone()) {
            track.setEnabled(false);
        }
        pcm.close();
        if (synthesis != null) {
            synthesis.cancel();
            synthesis = null;
        }
    }

    /**
     * With the microphone on, the track is always enabled; with it off, the track follows the last
     * format check.
     */
    public void setMicrophone(final boolean microphone) {
        pcm.microphone(microphone);
        track.setEnabled(microphone || formatSupported);
    }

    /**
     * Maps the mixer's status array by position: active, format supported, queued samples,
     * consumed samples, underrun count and generation.
     */
    public Map<String, Object> status() {
        final long[] values = pcm.status();
        final Map<String, Object> result = new HashMap<>();
        result.put("active", values[0] == 1);
        result.put("initialized", values[1] == 1);
        result.put("queued_frames", values[2]);
        result.put("played_frames", values[3]);
        result.put("underruns", values[4]);
        result.put("generation", values[5]);
        return result;
    }

    /**
     * Replaces any running synthesis. The generation is captured now, so the synthesis stays
     * current only while the mixer is active and no clear has happened since. BlogSceneTts checks
     * this supplier at each step and reports an error to result once it returns false.
     */
    public void synthesize(
            final Context context,
            final String text,
            final String voice,
            final int ratePercent,
            final MethodChannel.Result result
    ) {
        if (synthesis != null) {
            synthesis.cancel();
        }
        final long generation = pcm.status()[5];
        synthesis = new BlogSceneTts(
                context,
                text,
                voice,
                ratePercent,
                () -> {
                    final long[] values = pcm.status();
                    return values[0] == 1 && values[5] == generation;
                },
                result
        );
    }
}
