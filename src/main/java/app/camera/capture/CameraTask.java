/*
 * Runs one of several camera and recording jobs, picked by taskType, with source, target and
 * parameter cast to the types that job needs. Type 0 starts a focus-and-metering request on a
 * CameraFocusController. It builds AF, AE and AWB regions, cancels any request still in flight,
 * installs a FocusStateListener, and schedules timeout and auto-cancel tasks that share the
 * controller's futures and request counter. Types 1 to 4 forward a prepared surface, retire a
 * finished request listener, or report a saved file's details to a result sink. Any other type
 * runs the blocking microphone loop that writes 16-bit PCM to a file and then rewrites its WAV
 * header.
 */
package app.camera.capture;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.AudioRecord;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;

import app.background.MaxIntOperator;
import app.background.VoiceRecorder;

import callbacks.SurfaceCallback;
import camera.CameraException;
import camera.MeteringParams;
import io.flutter.plugin.common.MethodChannel;
import java.util.concurrent.ScheduledExecutorService;
import monitoring.RequestMonitor;
import request.Listener;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;

public final class CameraTask implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 4 have their own case, and every other value runs
     * the recording loop.
     */
    public final int taskType;
    /**
     * Each case casts these three fields to its own types, so the caller must pass objects that
     * match the chosen taskType or run() throws ClassCastException.
     */
    public final Object source;
    public final Object target;
    public final Object parameter;

    public CameraTask(Object source, Object target, Object parameter, int type) {
        this.taskType = type;
        this.source = source;
        this.target = target;
        this.parameter = parameter;
    }

    @Override
    public void run() {
        switch(this.taskType) {
            case 0 -> {
                CameraFocusController controller = (CameraFocusController)this.source;
                CompletableFuture completer = (CompletableFuture) this.target;
                MeteringParams params = (MeteringParams)this.parameter;
                // An inactive controller gets a CameraException passed to completer.completeExceptionally, and all
                // controller state is left untouched.
                if (!controller.active) {
                    completer.completeExceptionally(new CameraException("Camera is not active."));
                    return;
                } else {
                    // Regions are laid out in the coordinates of the sensor's active rect.
                    Rect activeRect = controller.session.cameraInfo.rectProvider.getActiveRect();
                    Rational aspectRatio;
                    // Without a stored aspect ratio the sensor's own shape is used; for example,
                    // an active rect of 4000 by 3000 gives a Rational of 4000/3000.
                    if (controller.aspectRatio != null) {
                        aspectRatio = controller.aspectRatio;
                    } else {
                        Rect ratioRect = controller.session.cameraInfo.rectProvider.getActiveRect();
                        aspectRatio = new Rational(ratioRect.width(), ratioRect.height());
                    }

                    // A missing CONTROL_MAX_REGIONS_AF key is treated as a limit of 0. The last
                    // argument to buildRegions differs per kind: 1 for AF, 2 for AE and 4 for AWB.
                    Integer maxAfRegions = controller.session.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                    List<MeteringRectangle> afRegions = controller.buildRegions(params.afPoints,
                            maxAfRegions == null ? 0 : maxAfRegions.intValue(),
                            aspectRatio, activeRect, 1);
                    Integer maxAeRegions = controller.session.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                    List<MeteringRectangle> aeRegions = controller.buildRegions(params.aePoints,
                            maxAeRegions == null ? 0 : maxAeRegions.intValue(),
                            aspectRatio, activeRect, 2);
                    Integer maxAwbRegions = controller.session.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
                    List<MeteringRectangle> awbRegions = controller.buildRegions(params.awbPoints,
                            maxAwbRegions == null ? 0 : maxAwbRegions.intValue(),
                            aspectRatio, activeRect, 4);


                    // The request is rejected only when all three kinds come back empty; one
                    // non-empty list is enough to proceed.
                    if (afRegions.isEmpty() && aeRegions.isEmpty() && awbRegions.isEmpty()) {
                        completer.completeExceptionally(new IllegalArgumentException(
                                "None of the specified AF/AE/AWB MeteringPoints is supported on this camera."));
                    } else {
                        // Before the new request takes over, the earlier one is torn down: its
                        // listeners are detached and its pending completers receive a cancellation
                        // exception, so no earlier caller is left waiting.
                        controller.session.removeCaptureListener(controller.stateListener);
                        if (controller.pendingAfCompleter != null) {
                            controller.pendingAfCompleter.completeExceptionally(new CameraException("Cancelled by another startFocusAndMetering()"));
                            controller.pendingAfCompleter = null;
                        }
                        controller.session.removeCaptureListener(controller.lockListener);
                        if (controller.pendingLockCompleter != null) {
                            controller.pendingLockCompleter.completeExceptionally(new CameraException("Cancelled by another startFocusAndMetering()"));
                            controller.pendingLockCompleter = null;
                        }
                        if (controller.delayFuture != null) {
                            controller.delayFuture.cancel(true);
                            controller.delayFuture = null;
                        }
                        // From here the new completer owns the AF slot, and FocusStateListener
                        // settles it once AF is done.
                        controller.pendingAfCompleter = completer;
                        // toArray with the shared zero-length EMPTY array returns EMPTY itself for
                        // an empty list and a new array otherwise, so an unused kind becomes a
                        // zero-length array and never null.
                        MeteringRectangle[] afArr = afRegions.toArray(CameraFocusController.EMPTY);
                        MeteringRectangle[] aeArr = aeRegions.toArray(CameraFocusController.EMPTY);
                        MeteringRectangle[] awbArr = awbRegions.toArray(CameraFocusController.EMPTY);
                        ScheduledExecutorService scheduler = controller.scheduler;
                        CameraSession session = controller.session;
                        session.removeCaptureListener(controller.stateListener);
                        if (controller.delayFuture != null) {
                            controller.delayFuture.cancel(true);
                            controller.delayFuture = null;
                        }
                        // The previous request's timeout is cancelled so it cannot fire against
                        // this one.
                        if (controller.timeoutFuture != null) {
                            controller.timeoutFuture.cancel(true);
                            controller.timeoutFuture = null;
                        }

                        controller.afRects = afArr;
                        controller.aeRects = aeArr;
                        controller.awbRects = awbArr;
                        long nowNs;
                        // With AF regions, afDone starts false and a scan is started. Without them
                        // afDone is already true, so FocusStateListener finishes on the first
                        // result newer than nowNs and reports afFocused as false.
                        if (afArr.length > 0) {
                            controller.hasAfRegions = true;
                            controller.afDone = false;
                            controller.afFocused = false;
                            // nowNs becomes the listener's start time for
                            // CameraSession.isFrameNewerThan, which separates results of this
                            // request from those of earlier frames.
                            nowNs = session.getFrameTimestamp();
                            controller.startAfScan(true);
                        } else {
                            controller.hasAfRegions = false;
                            controller.afDone = true;
                            controller.afFocused = false;
                            nowNs = session.getFrameTimestamp();
                        }
                        // Resetting to INACTIVE means a scan transition is detected only from
                        // states reported after this request began.
                        controller.lastAfState = CameraCharacteristics.CONTROL_AF_STATE_INACTIVE;
                        // continuousMode is true only when queryMode returns CONTROL_AF_MODE_AUTO.
                        // In that case FocusStateListener waits for an ACTIVE_SCAN-to-locked
                        // transition instead of completing at once.
                        boolean continuousMode = session.queryMode(CameraMetadata.CONTROL_AF_MODE_AUTO) == CameraMetadata.CONTROL_AF_MODE_AUTO;
                        FocusStateListener focusStateListener = new FocusStateListener(controller, continuousMode, nowNs);
                        controller.stateListener = focusStateListener;
                        session.addCaptureListener(focusStateListener);
                        // Each request gets a fresh id from the incremented counter, and both
                        // scheduled tasks carry it together with the controller.
                        long requestId = controller.requestCounter + 1L;
                        controller.requestCounter = requestId;
                        FocusTimeoutTask timeoutRunnable = new FocusTimeoutTask(0, requestId, controller);
                        // The timeout task is always scheduled 5000 ms out. The auto-cancel task
                        // is scheduled only when params.delay is positive, so a delay of zero or
                        // less schedules none.
                        controller.timeoutFuture = scheduler.schedule(timeoutRunnable, 5000L,
                                TimeUnit.MILLISECONDS);
                        long autoCancelDuration = params.delay;
                        if (autoCancelDuration > 0L) {
                            FocusTimeoutTask delayRunnable = new FocusTimeoutTask(1, requestId, controller);
                            controller.delayFuture = scheduler.schedule(delayRunnable, autoCancelDuration,
                                    TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }

            case 1 -> {
                SurfaceCallback callback = (SurfaceCallback) this.source;
                CameraCaptureSession session = (CameraCaptureSession) this.target;
                Surface surface = (Surface) this.parameter;
                // Relays the session's surface-prepared event to the listener held by the
                // SurfaceCallback.
                callback.listener.onSurfacePrepared(session, surface);
            }
            case 2 -> {
                RequestMonitor monitor = (RequestMonitor) this.source;
                CaptureListener listener = (CaptureListener) this.target;
                Listener requestListener = (Listener) this.parameter;
                // getClass() only forces a NullPointerException when monitor is null, before
                // anything is logged.
                monitor.getClass();
                Log.d("RequestMonitor", "RequestListener " + listener + " done " + monitor);
                List<Listener> pendingListeners = monitor.pending;
                // List.remove drops only the first matching entry and does nothing if the listener
                // is absent.
                pendingListeners.remove(requestListener);
            }
            case 3 -> {
                MethodChannel.Result channelResult = (MethodChannel.Result) this.source;
                Pair[] pairs = new Pair[3];
                File file = (File) this.target;
                String fileName = (String) this.parameter;

                // Sends the absolute path, the given name and the file length in bytes as a map to
                // channelResult.success; File.length() gives 0 for a missing file.
                String path = file.getAbsolutePath();
                pairs[0] = new Pair("path", path);
                pairs[1] = new Pair("name", fileName);

                Long fileSize = file.length();
                pairs[2] = new Pair("size", fileSize);

                Map<String, Object> result = MapsKt.mapOf(pairs);
                channelResult.success(result);
            }
            case 4 -> {
                MethodChannel.Result channelResult = (MethodChannel.Result) this.source;
                Pair[] pairs = new Pair[2];
                File outputFile = (File) this.target;
                String fileName = (String) this.parameter;

                // Builds the same reply as type 3 but without the size entry, and sends it through
                // the MethodChannel.Result.
                String filePath = outputFile.getAbsolutePath();
                pairs[0] = new Pair("path", filePath);
                pairs[1] = new Pair("name", fileName);

                Map<String, Object> result = MapsKt.mapOf(pairs);
                channelResult.success(result);
            }
            default -> {
                VoiceRecorder recorder = (VoiceRecorder) this.source;
                AudioRecord audioRecord = (AudioRecord) this.target;
                RandomAccessFile randomAccessFile = (RandomAccessFile) this.parameter;

                // Each read takes up to 960 samples, which is 20 ms of mono audio at 48 kHz;
                // byteBuffer holds their 1920 little-endian bytes.
                short[] shortBuffer = new short[960];
                byte[] byteBuffer = new byte[1920];
                try {
                    // The loop runs until stopRequested is set. While finished is set, it idles in
                    // 10 ms sleeps instead of reading.
                    while(!recorder.stopRequested) {
                        if (recorder.finished) {
                            Thread.sleep(10L);
                            continue;
                        }

                        long localStartTime = recorder.startTime;
                        // AudioRecord.READ_BLOCKING means this call waits until the
                        // samples are available or an error occurs.
                        int readCount = audioRecord.read(shortBuffer, 0, 960, AudioRecord.READ_BLOCKING);

                        // The flags are checked again because the read may have blocked while they
                        // changed; data read after a stop or finish is dropped.
                        if (recorder.stopRequested) {
                            break;
                        }

                        if(recorder.finished) {
                            continue;
                        }

                        // Skip this chunk if startTime changed during the read.
                        long newStartTime = recorder.startTime;
                        if (localStartTime != newStartTime) {
                            continue;
                        }

                        // A zero or negative count, including AudioRecord error codes, ends the
                        // loop through the catch block.
                        if (readCount <= 0) {
                            throw new IllegalStateException("Microphone read failed");
                        }
                        // frameCount counts bytes written. The cap of 691200000 bytes is 7200
                        // seconds at the header's 96000 bytes per second, and it is checked before
                        // the write, so the count never passes it.
                        if (recorder.frameCount.get() + readCount * 2L > 691200000L) {
                            throw new IllegalStateException("Voice duration limit");
                        }


                        int maxVolumeAbs = 0;

                        for(int i = 0; i < readCount; ++i) {
                            int raw = shortBuffer[i];
                            // Math.abs(-32768) is 32768, so the clamp keeps the peak at or below
                            // 32767.
                            maxVolumeAbs = Math.max(maxVolumeAbs, Math.min(Math.abs(raw), Short.MAX_VALUE));
                            // The low byte comes first; for example, a sample of -2 (0xFFFE) is
                            // stored as 0xFE, then 0xFF.
                            byteBuffer[i * 2] = (byte)raw;
                            byteBuffer[i * 2 + 1] = (byte)(raw >> 8);
                        }

                        randomAccessFile.write(byteBuffer, 0, readCount * 2);
                        // The byte count and peak are updated only after the write succeeds, and
                        // the peak is merged through MaxIntOperator.
                        recorder.frameCount.addAndGet(readCount * 2L);
                        recorder.peakAmplitude.accumulateAndGet(maxVolumeAbs, new MaxIntOperator());
                    }
                } catch (Throwable t) {
                    // Errors thrown after a stop was requested are discarded; only earlier ones
                    // are stored in recorder.error.
                    if (!recorder.stopRequested) {
                        recorder.error = t;
                    }
                } finally {
                    try {
                        audioRecord.stop();
                    } catch (Exception ignored) {

                    }
                    // The header is built from the final byte count even after an error, so its
                    // sizes match the bytes actually counted.
                    int dataSize = (int)recorder.frameCount.get();
                    try {
                        // Write the 44-byte WAV header: PCM, mono, 48 kHz, 16-bit.
                        randomAccessFile.seek(0L);
                        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                        // The header overwrites bytes 0 to 43, so the samples must begin at offset
                        // 44. The RIFF size 36 + dataSize equals the total file length minus 8.
                        header.put("RIFF".getBytes(Charsets.US_ASCII)).putInt(36 + dataSize);
                        header.put("WAVEfmt ".getBytes(Charsets.US_ASCII)).putInt(16);
                        header.putShort((short) 1).putShort((short) 1).putInt(48000)
                                .putInt(96000)
                                .putShort((short) 2)
                                .putShort((short) 16);
                        header.put("data".getBytes(Charsets.US_ASCII)).putInt(dataSize);
                        randomAccessFile.write(header.array());
                        // sync() forces the written bytes to the storage device before the file is
                        // closed.
                        randomAccessFile.getFD().sync();
                    } catch (Throwable e) {
                        // A header or close failure replaces any error recorded earlier in the
                        // loop.
                        recorder.error = e;
                    } finally {
                        try {
                            randomAccessFile.close();
                        } catch (Throwable e) {
                            recorder.error = e;
                        } finally {
                            try {
                                // The AudioRecord is released and recorder.recorder is cleared in
                                // every case, even when closing the file fails.
                                audioRecord.release();
                            } catch (Exception ignored) {}
                            recorder.recorder = null;
                        }
                    }
                }
            }

        }
    }
}
