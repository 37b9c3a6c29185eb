/*
 * Records microphone audio into a uniquely named .wav file. start reserves a 44-byte header, opens
 * a 48 kHz AudioRecord, and hands the recorder, the open file and this object to a CameraTask on
 * its own thread. The volatile flags and atomic counters are the state shared with that thread.
 * pollMeter can be called during recording. stop joins the thread, releases the microphone, and
 * either returns the file's details or deletes it.
 */
package app.background;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.camera.capture.CameraTask;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class VoiceRecorder {
    public final File voiceFile;
    public final File directory;
    public AudioRecord recorder;
    public Thread recordingThread;
    public volatile boolean stopRequested;
    public volatile boolean finished;
    public volatile Throwable error;
    public volatile long startTime;
    public final AtomicLong frameCount = new AtomicLong(0);
    public final AtomicInteger peakAmplitude = new AtomicInteger(0);

    public VoiceRecorder(File directory) {
        this.directory = directory;
        File file = new File(directory, "voice-" + UUID.randomUUID() + ".wav");
        this.voiceFile = file;
    }

    public final Map<String, Object> start() throws IOException {
        this.directory.mkdirs();
        // createNewFile fails if the random name already exists, so an existing file is never
        // overwritten.
        if (!this.voiceFile.createNewFile()) {
            throw new IllegalStateException("Cannot create voice file");
        }
        final File file = this.voiceFile;
        RandomAccessFile output = null;
        try {
            output = new RandomAccessFile(file, "rw");
            // space for the 44-byte WAV header
            output.write(new byte[44]);
            int minBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize <= 0) {
                throw new IllegalStateException("Unsupported microphone format");
            }
            // The buffer is twice the device minimum but at least 19,200 bytes; for example, a
            // minimum of 3,840 gives 19,200.
            AudioRecord audioRecord = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()).setBufferSizeInBytes(Math.max(minBufferSize * 2, 19200)).build();
            this.recorder = audioRecord;
            // State 1 is AudioRecord's initialized state, and recording state 3 confirms that
            // capture actually began.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Microphone unavailable");
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Microphone unavailable");
            }
            long startedAt = System.currentTimeMillis();
            // The open output file belongs to the capture task from here on; this method closes it
            // only on failure.
            Thread thread = new Thread(new CameraTask(this, audioRecord, output, 5), "blog-voice-pcm");
            thread.start();
            this.recordingThread = thread;
            Pair[] pairArr = new Pair[2];
            String absolutePath = file.getAbsolutePath();
            pairArr[0] = new Pair("path", absolutePath);
            pairArr[1] = new Pair("startedAt", Long.valueOf(startedAt));
            return MapsKt.mapOf(pairArr);
        } catch (Throwable th) {
            // Any failure undoes the partial setup by closing the file, releasing the microphone
            // and deleting the file, then rethrows.
            if (output != null) {
                output.close();
            }
            AudioRecord audioRecord = this.recorder;
            if (audioRecord != null) {
                audioRecord.release();
            }
            this.recorder = null;
            file.delete();
            throw th;
        }
    }

    public final Map<String, Object> pollMeter() {
        // getAndSet(0) makes each poll report the peak since the previous poll. level is that peak
        // over 32767, so 16384 gives about 0.5. Duration converts frameCount at 96,000 per second.
        Integer num = this.peakAmplitude.getAndSet(0);
        double level = num.intValue() / 32767.0d;
        long durationMs = (this.frameCount.get() * 1000) / 96000;
        Pair[] pairArr = new Pair[3];
        pairArr[0] = new Pair("amplitude", num);
        pairArr[1] = new Pair("level", Double.valueOf(level));
        pairArr[2] = new Pair("durationMs", Long.valueOf(durationMs));
        return MapsKt.mapOf(pairArr);
    }

    public final Map<String, Object> stop(boolean cancel) throws InterruptedException {
        Pair[] pairs;
        // The flag is raised before the recorder is stopped so the capture thread can see it; an
        // exception from stop() is ignored.
        this.stopRequested = true;
        try {
            AudioRecord audioRecord = this.recorder;
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (Exception e) {
        }
        Thread thread = this.recordingThread;
        if (thread != null) {
            thread.join(2500L);
        }
        // If the thread is still alive after 2.5 s, this throws before the recorder is released.
        Thread current = this.recordingThread;
        if (current != null && current.isAlive()) {
            throw new IllegalStateException("Voice capture did not stop");
        }
        AudioRecord audioRecord = this.recorder;
        if (audioRecord != null) {
            audioRecord.release();
        }
        this.recorder = null;
        this.recordingThread = null;
        // A cancel, a recorded error or zero frames deletes the file. Cancel, or an empty take
        // with no error, returns cancelled=true; an error without cancel throws. Otherwise path,
        // size and duration are returned, for example 192,000 frames → 2000 ms.
        if (cancel || this.error != null || this.frameCount.get() == 0) {
            this.voiceFile.delete();
            if (cancel || this.error == null) {
                return MapsKt.mapOf(new Pair("cancelled", Boolean.TRUE));
            } else {
                throw new IllegalStateException("Voice capture failed");
            }
        } else {
            long duration = (this.frameCount.get() * 1000) / 96000;
            pairs = new Pair[3];
            String absolutePath = this.voiceFile.getAbsolutePath();
            pairs[0] = new Pair("path", absolutePath);
            pairs[1] = new Pair("size", Long.valueOf(this.voiceFile.length()));
            pairs[2] = new Pair("durationMs", Long.valueOf(duration));
        }
        return MapsKt.mapOf(pairs);
    }
}
