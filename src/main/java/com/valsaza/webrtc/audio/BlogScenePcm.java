/*
 * Buffers 16-bit mono samples in a fixed ring and mixes them into float processing frames,
 * resampling from 48 kHz to the frame rate. enqueue accepts chunks only in strict generation and
 * sequence order, and process consumes from the ring one 10 ms frame at a time. clear starts a new
 * generation, so chunks meant for an older one are rejected. All methods are synchronized, so
 * producers and the audio callback share the ring under one monitor.
 */
package com.valsaza.webrtc.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class BlogScenePcm {
    /**
     * Holds up to 48000 samples, which is one second at 48 kHz. head is the oldest queued sample
     * and count is how many samples follow from there.
     */
    private final short[] ring = new short[48000];
    private int head;
    private int count;
    private int rate;
    private int channels;
    /**
     * Interpolation position between ring[head] and the next sample, measured in input samples and
     * carried across frames.
     */
    private double fraction;
    /**
     * The sequence number the next enqueue must carry; clear resets it to zero.
     */
    private long sequence;
    private long generation = 1;
    private long played;
    private long underruns;
    private boolean active = true;
    private boolean microphone;

    public BlogScenePcm(final boolean microphone) {
        this.microphone = microphone;
    }

    public synchronized void initialize(final int sampleRate, final int channelCount) {
        rate = sampleRate;
        channels = channelCount;
    }

    public synchronized void reset(final int sampleRate) {
        rate = sampleRate;
        fraction = 0;
    }

    /**
     * Rejects a chunk unless it matches the current generation and next sequence, is non-empty,
     * has an even length of at most 48000 bytes, and fits in the free part of the ring; a rejected
     * chunk changes no state. Samples are read little-endian, with the low byte masked and the
     * high byte shifted with its sign. Example: a 960-byte chunk adds 480 samples and advances
     * sequence by one.
     */
    public synchronized void enqueue(
            final long expectedGeneration,
            final long expectedSequence,
            final byte[] pcm16le
    ) {
        if (!active
                || expectedGeneration != generation
                || expectedSequence != sequence
                || pcm16le == null
                || pcm16le.length == 0
                || pcm16le.length > 48_000
                || (pcm16le.length & 1) != 0
                || count + pcm16le.length / 2 > ring.length) {
            throw new IllegalArgumentException("scene_audio_queue");
        }
        for (int index = 0; index < pcm16le.length / 2; index += 1) {
            ring[(head + count + index) % ring.length] = (short)
                    (pcm16le[index * 2] & 0xff
                            | pcm16le[index * 2 + 1] << 8);
        }
        count += pcm16le.length / 2;
        sequence += 1;
    }

    /**
     * Drops all queued audio and resets the counters. generation is incremented, so callers still
     * holding the old generation can no longer enqueue.
     */
    public synchronized void clear() {
        generation += 1;
        Arrays.fill(ring, (short) 0);
        head = 0;
        count = 0;
        fraction = 0;
        sequence = 0;
        played = 0;
        underruns = 0;
    }

    /**
     * After close, enqueue always throws and process returns without touching the buffer; nothing
     * in this class sets active back to true.
     */
    public synchronized void close() {
        active = false;
        Arrays.fill(ring, (short) 0);
        head = 0;
        count = 0;
        fraction = 0;
    }

    public synchronized void microphone(final boolean enabled) {
        microphone = enabled;
    }

    /**
     * bands and frames arrive through the sampleRate and channels slots of the adapter callback,
     * but are checked as a band count and a samples-per-frame count. A frame is accepted only at
     * 16, 32 or 48 kHz mono, with rate/16000 bands, rate/100 samples and four bytes per sample.
     * Any other frame is zeroed when the microphone is off and left unchanged when it is on.
     */
    public synchronized void process(
            final int bands,
            final int frames,
            final ByteBuffer audio
    ) {
        if (!active) {
            return;
        }
        final ByteBuffer samples = audio.duplicate().order(ByteOrder.nativeOrder());
        final boolean validRate = rate == 16_000 || rate == 32_000 || rate == 48_000;
        final boolean validFormat = validRate
                && channels == 1
                && bands == rate / 16_000
                && frames == rate / 100
                && audio.capacity() == frames * 4;
        if (!validFormat) {
            if (!microphone) {
                for (int index = 0; index + 4 <= samples.capacity(); index += 4) {
                    samples.putFloat(index, 0f);
                }
            }
            return;
        }
        boolean missing = false;
        final int total = rate / 100;
        for (int frame = 0; frame < total; frame += 1) {
            final float remote;
            if (count > 0) {
                // Queued audio is 48 kHz; step through it with linear interpolation at the processing rate.
                final int next = (head + 1) % ring.length;
                remote = (float) (ring[head]
                        + (count > 1 ? (ring[next] - ring[head]) * fraction : 0));
                // Example at 16 kHz: the step is 3, so each output sample consumes three queued
                // samples and fraction returns to 0. At 32 kHz the step is 1.5, so output samples
                // alternately consume one and two queued samples.
                fraction += 48_000D / rate;
                // Never consumes more samples than are queued; if the ring empties, the leftover
                // fraction is dropped just below.
                final int consumed = Math.min(count, (int) fraction);
                fraction -= consumed;
                for (int consumedIndex = 0; consumedIndex < consumed; consumedIndex += 1) {
                    ring[head] = 0;
                    head = (head + 1) % ring.length;
                    count -= 1;
                    played += 1;
                }
                if (count == 0) {
                    fraction = 0;
                }
            } else {
                remote = 0;
                missing = true;
            }
            // Non-finite microphone samples are replaced by silence, and the sum is clamped to the
            // 16-bit range that these float samples use.
            final float local = microphone ? samples.getFloat(frame * 4) : 0f;
            samples.putFloat(frame * 4, Math.max(
                    Short.MIN_VALUE,
                    Math.min(
                            Short.MAX_VALUE,
                            (Float.isFinite(local) ? local : 0f) + remote
                    )
            ));
        }
        // underruns counts frames in which the ring ran dry at least once, not the number of
        // missing samples.
        if (missing) {
            underruns += 1;
        }
    }

    /**
     * Index 1 reports whether the last initialize and reset left a supported mono format. Index 2
     * is the number of queued samples, and index 3 is the number of samples consumed since the
     * last clear.
     */
    public synchronized long[] status() {
        return new long[] {
                active ? 1L : 0L,
                (rate == 16_000 || rate == 32_000 || rate == 48_000) && channels == 1
                        ? 1L : 0L,
                count,
                played,
                underruns,
                generation
        };
    }

    public synchronized boolean microphone() {
        return microphone;
    }
}
