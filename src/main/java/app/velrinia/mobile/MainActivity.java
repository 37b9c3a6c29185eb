/*
 * The launcher activity. It sets up the method channels to the Flutter side in
 * configureFlutterEngine, registers the ControlEventReceivers, and runs the loaders and tasks of
 * app.background on its executors; each answers its call through runOnUiThread.
 */
package app.velrinia.mobile;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import androidx.core.content.FileProvider;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKt;
import app.background.ActivityRunnable;
import app.background.AlbumListLoader;
import app.background.BusinessFileTask;
import app.background.CachedLookup;
import app.background.CallBootstrap;
import app.background.CallNotifier;
import app.background.ControlEventReceiver;
import app.background.InvalidClaimException;
import app.background.IoThreadFactory;
import app.background.MediaFetchTask;
import app.background.MediaListLoader;
import app.background.NotificationHelper2;
import app.background.PairedLookup;
import app.background.PendingMediaRequest;
import app.background.TaskRunner;
import app.background.ThumbnailLoader;
import app.background.TimedLookup;
import app.background.VoiceRecorder;
import app.camera.capture.CameraTask;
import app.engine.AppHost;
import app.engine.AppHostKt;
import app.engine.BatchedFetchTask;
import app.engine.ListSendTask;
import app.engine.TaggedFetchTask;
import app.engine.UntaggedFetchTask;
import app.shared.SettingsLoader;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;

/**
 * The three channel fields stay null until configureFlutterEngine runs, so runPendingWork,
 * handleLiveControl and onToneStopped check them before sending. The lambdas below that do work
 * off the UI thread answer their MethodChannel.Result through runOnUiThread.
 */
public class MainActivity extends FlutterActivity {
    /**
     * Set in onResume and cleared in onPause before the super call; volatile, so threads other
     * than the UI thread read the latest value without a lock.
     */
    public static volatile boolean isInForeground;

    public MethodChannel eventChannel;
    public MethodChannel callControlChannel;
    public MethodChannel mediaControlChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers and the audio-device callback are registered here and unregistered in
        // stopMediaListeners, which onDestroy calls, so each registration is paired with one
        // unregister over the activity's life.
        startMediaListeners();
        // Dart listens only once the engine runs: the launch intent and the deadline check wait a turn.
        deferredIntent = getIntent();
        // Both runnables go through callHandler, so onDestroy's removeCallbacksAndMessages drops
        // them if the activity ends before they run.
        callHandler.post(new ActivityRunnable(this, 3));
        // This is the same instance that runScheduledCheck removes and posts again, so a later
        // runScheduledCheck also cancels this first posting.
        callHandler.post(scheduledCheck);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // All seven channels share the Dart executor's messenger. The first three get no call
        // handler here; the last four route each incoming call by call.method to one handler
        // method below.
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        eventChannel = new MethodChannel(messenger, "app.velrinia.mobile/events");
        callControlChannel = new MethodChannel(messenger, "app.velrinia.mobile/call_control");
        mediaControlChannel = new MethodChannel(messenger, "app.velrinia.mobile/media_control");
        new MethodChannel(messenger, "app.velrinia.mobile/media").setMethodCallHandler(this::onMediaCall);
        new MethodChannel(messenger, "app.velrinia.mobile/calls").setMethodCallHandler(this::onCallsCall);
        new MethodChannel(messenger, "app.velrinia.mobile/update").setMethodCallHandler(this::onUpdateCall);
        new MethodChannel(messenger, "app.velrinia.mobile/settings").setMethodCallHandler(this::onSettingsCall);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the flag never reports the foreground while the
        // activity is pausing.
        isInForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending callHandler posting, including scheduledCheck and the runnables
        // posted by onCreate and handleLaunchIntent. shutdown refuses new work but lets tasks
        // already queued run, so a late bootstrap or settings reply can still arrive through
        // runOnUiThread.
        callHandler.removeCallbacksAndMessages(null);
        bootstrapExecutor.shutdown();
        settingsExecutor.shutdown();
        if (audioFocusRequest != null) {
            // Focus is abandoned with the same request object that gained it.
            NotificationHelper2.abandonAudioFocus(getSystemService(AudioManager.class), audioFocusRequest);
        }
        if (updateBridge != null) {
            updateBridge.dispose();
        }
        // stopMediaListeners runs before super.onDestroy, so voice, tone and capture work is ended
        // while the activity is still alive.
        stopMediaListeners();
        super.onDestroy();
    }

    // ---- media: gallery, files, voice, tone, audio devices

    private static final int CAPTURE_PHOTO_REQUEST = 4101;
    /**
     * A cached pool gives each media job an idle thread or a new one, so a slow copy does not hold
     * back a quick lookup; every media job below shares it.
     */
    private final ExecutorService mediaExecutor = Executors.newCachedThreadPool(new IoThreadFactory(0));
    private final Handler mediaHandler = new Handler(Looper.getMainLooper());
    /**
     * Order matters: startMediaListeners pairs receiver i with action i, so kind 0 gets the call
     * control action, 1 the live one and 2 the media one.
     */
    private final ControlEventReceiver[] controlReceivers = {
            new ControlEventReceiver(this, 0), new ControlEventReceiver(this, 1), new ControlEventReceiver(this, 2)};
    /**
     * Guards voiceRecorder between runVoice on media threads and stopMediaListeners on the UI
     * thread.
     */
    private final Object voiceLock = new Object();
    private VoiceRecorder voiceRecorder;
    /**
     * At most one capture at a time. It is touched only by capturePhoto, onActivityResult and
     * stopMediaListeners, which all run on the UI thread.
     */
    private PendingMediaRequest pendingCapture;
    /**
     * tonePlaying, toneTrack and toneJob are written together under toneLock; volatile lets other
     * threads read them without taking it.
     */
    public volatile boolean tonePlaying;
    public volatile AudioTrack toneTrack;
    public volatile Thread toneJob;
    public final Object toneLock = new Object();

    /**
     * Any added or removed device posts one ActivityRunnable of kind 1 on mediaHandler; the device
     * arrays themselves are not looked at.
     */
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            mediaHandler.post(new ActivityRunnable(MainActivity.this, 1));
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            mediaHandler.post(new ActivityRunnable(MainActivity.this, 1));
        }
    };

    /**
     * Runs on the platform thread. Each case answers at once or hands the result to a job on
     * mediaExecutor. Missing arguments take the defaults written here: listMedia with no arguments
     * asks for type image, 60 items from offset 0, an empty bucketId and newest first.
     */
    private void onMediaCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "listMedia" -> runMedia(new MediaListLoader(this, mediaText(call, "type", "image"),
                    (int) mediaNumber(call, "limit", 60), (int) mediaNumber(call, "offset", 0),
                    mediaText(call, "bucketId", ""), mediaText(call, "sort", "newest"), result));
            case "listAlbums" -> runMedia(new AlbumListLoader(this, mediaText(call, "type", "image"), result));
            case "optimizeImage" -> runMedia(new ThumbnailLoader(this, mediaText(call, "id", ""),
                    Boolean.TRUE.equals(call.argument("thumbnail")), result));
            case "copyFile" -> runMedia(new MediaFetchTask(mediaText(call, "uri", ""), call, this, result, 1));
            case "copyBusinessFile" -> runMedia(new BusinessFileTask(this, Uri.parse(mediaText(call, "uri", "")),
                    mediaNumber(call, "size", 1073741824L), result));
            case "mediaInfo" -> mediaExecutor.submit(new CachedLookup(this, mediaText(call, "key", ""),
                    (int) Math.min(mediaNumber(call, "limit", Integer.MAX_VALUE), Integer.MAX_VALUE), result));
            case "saveToGallery" -> mediaExecutor.submit(new PairedLookup(this, mediaText(call, "path", ""),
                    mediaText(call, "name", ""), mediaText(call, "mime", "image/jpeg"), result));
            case "videoFrame" -> {
                Object id = call.argument("id");
                // A non-numeric id becomes null, and lookupTimed then names the frame file by the
                // hash of the path.
                mediaExecutor.submit(new TimedLookup(this, mediaText(call, "path", ""), mediaNumber(call, "timeMs", 0),
                        id instanceof Number ? ((Number) id).longValue() : null, Boolean.TRUE.equals(call.argument("exact")), result));
            }
            case "capturePhoto" -> capturePhoto(result);
            // One lambda serves all three voice calls. runVoice picks the step by call.method, and
            // any failure answers voice_failed, including the IllegalStateExceptions it throws
            // when the calls come in the wrong order.
            case "startVoice", "pollVoice", "stopVoice" -> mediaExecutor.execute(() -> {
                try {
                    Object reply = runVoice(call);
                    runOnUiThread(() -> result.success(reply));
                } catch (Exception e) {
                    // Objects.toString supplies the fallback text when the exception carries no
                    // message.
                    runOnUiThread(() -> result.error("voice_failed", Objects.toString(e.getMessage(), "Voice capture failed"), null));
                }
            });
            case "startTone" -> {
                try {
                    // Runs on the platform thread, so the track is built and any earlier tone
                    // thread is joined before the reply. Only RuntimeExceptions, such as a failing
                    // AudioTrack build, become tone_failed.
                    startTone();
                    result.success(null);
                } catch (RuntimeException e) {
                    result.error("tone_failed", Objects.toString(e.getMessage(), "Cannot play the tone"), null);
                }
            }
            case "stopTone" -> {
                // The tone thread sees the flag, releases its track and calls onToneStopped.
                synchronized (toneLock) {
                    tonePlaying = false;
                }
                // The success comes at once, whether or not a tone was playing.
                result.success(null);
            }
            case "listAudioDevices" -> mediaExecutor.execute(() -> {
                // The device list is read off the UI thread and answered on it.
                List<Map<String, Object>> devices = listAudioDevices();
                runOnUiThread(() -> result.success(devices));
            });
            default -> result.notImplemented();
        }
    }

    /**
     * The job's return value is dropped, so each Function0 job has to answer its Result itself.
     */
    private void runMedia(Function0<?> job) {
        mediaExecutor.execute(job::invoke);
    }

    private static String mediaText(MethodCall call, String key, String fallback) {
        // Any non-null argument is turned into text, so the number 5 becomes "5"; only a missing
        // or null argument takes the fallback.
        Object value = call.argument(key);
        return value == null ? fallback : value.toString();
    }

    private static long mediaNumber(MethodCall call, String key, long fallback) {
        // Only a Number counts. A numeric string such as "60" takes the fallback, and a double is
        // cut by longValue, so 60.9 gives 60.
        Object value = call.argument(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    // From API 33 the control receivers are registered not exported, so only the app's own services
    // send their actions; below it they are registered without the flag.
    private void startMediaListeners() {
        String[] actions = {"app.velrinia.mobile.CALL_CONTROL_EVENT", "app.velrinia.mobile.LIVE_CONTROL_EVENT",
                "app.velrinia.mobile.MEDIA_CONTROL_EVENT"};
        for (int i = 0; i < controlReceivers.length; i++) {
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(controlReceivers[i], new IntentFilter(actions[i]), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(controlReceivers[i], new IntentFilter(actions[i]));
            }
        }
        // The callback's events are delivered on mediaHandler, which runs on the main looper.
        getSystemService(AudioManager.class).registerAudioDeviceCallback(audioDeviceCallback, mediaHandler);
    }

    private void stopMediaListeners() {
        for (ControlEventReceiver receiver : controlReceivers) {
            unregisterReceiver(receiver);
        }
        getSystemService(AudioManager.class).unregisterAudioDeviceCallback(audioDeviceCallback);
        // Jobs that are already queued still run and can answer through runOnUiThread after this
        // point.
        mediaExecutor.shutdown();
        // The tone thread releases its track; a running voice take is cancelled; a capture waiting
        // on the camera app is answered.
        synchronized (toneLock) {
            tonePlaying = false;
        }
        synchronized (voiceLock) {
            if (voiceRecorder != null) {
                try {
                    // stop(true) is the call stopVoice makes when cancel is set. An interrupt
                    // during the wait is put back on the thread's flag rather than lost.
                    voiceRecorder.stop(true);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                voiceRecorder = null;
            }
        }
        if (pendingCapture != null) {
            // Answered here because onActivityResult returns early once pendingCapture is null.
            pendingCapture.result.error("capture_cancelled", "The activity was closed", null);
            pendingCapture = null;
        }
    }

    public Map<String, Object> getMediaPermissions() {
        // Below API 33 both kinds map to READ_EXTERNAL_STORAGE, so images and videos report the
        // same value there.
        boolean legacy = Build.VERSION.SDK_INT < 33;
        String images = legacy ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;
        String videos = legacy ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_VIDEO;
        return MapsKt.mapOf(
                new Pair<>("images", checkSelfPermission(images) == PackageManager.PERMISSION_GRANTED),
                new Pair<>("videos", checkSelfPermission(videos) == PackageManager.PERMISSION_GRANTED));
    }

    // The provider's display name, else the uri's last segment; never a path.
    public String resolveFileName(Uri uri) {
        // The query can return a null cursor. When it does not, the first column of the first row
        // is the display name that was asked for.
        String name = null;
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        if (name == null || name.trim().isEmpty()) {
            name = uri.getLastPathSegment();
        }
        // new File(name).getName() keeps only the last path component, so "dir/sub/report.pdf"
        // becomes "report.pdf". A name that is still blank after both sources becomes "file".
        return name == null || name.trim().isEmpty() ? "file" : new File(name).getName();
    }

    // Copies the content into <cache>/folder/name; past maxBytes the partial file is deleted.
    public File copyToCache(Uri uri, String folder, String name, long maxBytes) throws IOException, InvalidClaimException {
        // The name is cut to its last component again here, so separators in it add no directories
        // below folder.
        File target = new File(new File(getCacheDir(), folder), new File(name).getName());
        target.getParentFile().mkdirs();
        try (InputStream in = openMedia(uri); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long copied = 0;
            // The limit is checked before each write, so the file never holds more than maxBytes.
            // With maxBytes 100000 and full 65536-byte reads, the first read brings copied to
            // 65536 and is written; the second brings it to 131072 and throws, leaving 65536 bytes
            // for the catch to delete.
            for (int read; (read = in.read(buffer)) >= 0; ) {
                copied += read;
                if (copied > maxBytes) {
                    throw new InvalidClaimException("File is larger than " + maxBytes + " bytes");
                }
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // Every failure, including the size refusal and a failing open, deletes the target,
            // and the exception is rethrown unchanged.
            target.delete();
            throw e;
        }
        return target;
    }

    // A cached JPEG thumbnail of a listed item, made from its _data path when readable, else from
    // its uri; "" when none can be made.
    public String getThumbnailPath(Uri uri, boolean isVideo, String path) {
        // The name depends only on the kind and the MediaStore id, so later calls for the same
        // item find the same file.
        File thumbnail = new File(new File(getCacheDir(), "media-thumbnails"),
                (isVideo ? "video-" : "image-") + ContentUris.parseId(uri) + ".jpg");
        // length() is 0 for a missing file, so a missing file and an empty one are both built
        // again.
        if (thumbnail.length() > 0) {
            return thumbnail.getAbsolutePath();
        }
        // The _data path is used only when it is non-empty and readable by this process; otherwise
        // the content uri is decoded.
        Uri source = !path.isEmpty() && new File(path).canRead() ? Uri.fromFile(new File(path)) : uri;
        try {
            // A video gives its closest sync frame at time 0. An image is decoded to at most 256
            // pixels on its longer side.
            Bitmap bitmap = isVideo ? videoFrame(source, 0, false) : decodeScaled(source, 256);
            if (bitmap == null) {
                return "";
            }
            writeJpeg(bitmap, thumbnail, 80);
            return thumbnail.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    // A scaled-down JPEG of the image (a MediaStore id or a uri) in the cache.
    public File resolveMediaFile(String id, boolean thumbnail) throws IOException {
        // A digits-only id is read as a row id in the external MediaStore images; anything else is
        // parsed as a uri.
        Uri uri = TextUtils.isDigitsOnly(id)
                ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)) : Uri.parse(id);
        // The file name is the hex of the uri string's hashCode, so repeated calls for one uri
        // reuse one file. The suffix keeps a uri's thumbnail apart from its full image.
        File file = new File(new File(getCacheDir(), "optimized-images"),
                Integer.toHexString(uri.toString().hashCode()) + (thumbnail ? "-thumb.jpg" : ".jpg"));
        // A thumbnail is at most 512 px on its longer side at quality 80, a full image 2048 px at
        // quality 90. The file is written again on every call.
        writeJpeg(decodeScaled(uri, thumbnail ? 512 : 2048), file, thumbnail ? 80 : 90);
        return file;
    }

    // Width, height, duration (ms), mime and size of the media at key; refused past limit bytes.
    public Map<String, Object> lookupCached(int limit, String key) throws IOException, InvalidClaimException {
        Uri uri = mediaUri(key);
        long size;
        // The size comes from the descriptor's stat before anything is decoded, so an oversized
        // file is refused without reading its content. getStatSize gives -1 when the size is not
        // known.
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
            size = descriptor.getStatSize();
        }
        if (size > limit) {
            throw new InvalidClaimException("File is larger than " + limit + " bytes");
        }
        int width = 0;
        int height = 0;
        long duration = 0;
        String mime = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever's video tags are read first, and a missing tag counts as "0". The
            // retriever reports failure with RuntimeExceptions, which the catch absorbs.
            retriever.setDataSource(this, uri);
            width = Integer.parseInt(Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), "0"));
            height = Integer.parseInt(Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), "0"));
            duration = Long.parseLong(Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), "0"));
            mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (RuntimeException e) {
            // Not a video: the image bounds below answer.
        } finally {
            retriever.release();
        }
        // A width still at 0 means no video size was found, so a bounds-only decode reads the
        // image header. outWidth is -1 when that decode fails and is clamped to 0, and the image's
        // mime replaces the retriever's when the decode finds one.
        if (width <= 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = openMedia(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            width = Math.max(options.outWidth, 0);
            height = Math.max(options.outHeight, 0);
            mime = options.outMimeType != null ? options.outMimeType : mime;
        }
        if (mime == null) {
            // The last source for the mime is the resolver's type for the uri; a type that is
            // still unknown is sent as "". duration stays 0 for images.
            mime = getContentResolver().getType(uri);
        }
        return MapsKt.mapOf(new Pair<>("width", width), new Pair<>("height", height), new Pair<>("duration", duration),
                new Pair<>("mime", mime == null ? "" : mime), new Pair<>("size", size));
    }

    // Saves the file at key into the shared gallery as value with mime extra; answers its uri.
    public Map<String, Object> lookupPaired(String key, String value, String extra) throws IOException {
        // The mime picks the collection and, from API 29, the folder: "video/mp4" goes to Movies
        // in the video collection, while anything else, such as "image/png", goes to Pictures in
        // the image collection.
        boolean video = extra.startsWith("video/");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, value);
        values.put(MediaStore.MediaColumns.MIME_TYPE, extra);
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
            // IS_PENDING 1 hides the new row from other apps while its bytes are written; it goes
            // back to 0 after the copy. Below API 29 neither column is set.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Cannot create a gallery entry");
        }
        try (InputStream in = openMedia(mediaUri(key)); OutputStream out = resolver.openOutputStream(uri)) {
            ByteStreamsKt.copyTo(in, out, 8192);
        } catch (IOException | RuntimeException e) {
            // A failed copy deletes the inserted row, so no empty gallery entry is left behind;
            // the exception is rethrown.
            resolver.delete(uri, null, null);
            throw e;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        return MapsKt.mapOf(new Pair<>("uri", uri.toString()));
    }

    // Writes the video frame of key at timestamp ms (the closest frame when flag, else the closest
    // sync frame) as a JPEG in the cache and answers its path.
    public String lookupTimed(String key, long timestamp, Long id, boolean flag) throws IOException {
        Bitmap frame = videoFrame(mediaUri(key), timestamp, flag);
        if (frame == null) {
            // A null frame means the retriever could not extract any frame at that time.
            throw new IOException("No video frame at " + timestamp + " ms");
        }
        // The name joins the id, or the key's hash, with the timestamp, so each requested time
        // gets its own file: id 42 at 1500 ms becomes 42-1500.jpg under video-frames.
        File file = new File(new File(getCacheDir(), "video-frames"),
                (id != null ? id.toString() : Integer.toHexString(key.hashCode())) + "-" + timestamp + ".jpg");
        writeJpeg(frame, file, 90);
        return file.getAbsolutePath();
    }

    public List<Map<String, Object>> listAudioDevices() {
        List<Map<String, Object>> devices = new ArrayList<>();
        // Only output devices are listed; a null product name is sent as "".
        for (AudioDeviceInfo device : getSystemService(AudioManager.class).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            devices.add(MapsKt.mapOf(new Pair<>("id", device.getId()), new Pair<>("type", device.getType()),
                    new Pair<>("name", Objects.toString(device.getProductName(), ""))));
        }
        return devices;
    }

    private Bitmap videoFrame(Uri uri, long timeMs, boolean exact) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            // getFrameAtTime takes microseconds, so 1500 ms asks for 1,500,000 µs. The retriever
            // is released in finally on every path.
            return retriever.getFrameAtTime(timeMs * 1000,
                    exact ? MediaMetadataRetriever.OPTION_CLOSEST : MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            retriever.release();
        }
    }

    private Bitmap decodeScaled(Uri uri, int maxSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = openMedia(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        int sample = 1;
        // Doubles the sample while halving the longer side once more still reaches maxSide. For
        // 4000×3000 at maxSide 256, 2000, 1000 and 500 pass but 250 does not, so the sample is 8
        // and the decode comes out near 500×375.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        // New options are needed because the first set had inJustDecodeBounds on. The stream is
        // opened a second time because the bounds pass used up the first one.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = openMedia(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        // The last step brings the longer side down to maxSide exactly, so the 500×375 decode
        // above becomes 256×192. A bitmap already within maxSide is returned as it is and never
        // enlarged.
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return scale >= 1 ? bitmap : Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static void writeJpeg(Bitmap bitmap, File file, int quality) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A false return from compress is turned into an exception, so the catch deletes the
            // file as it does for any other error.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Cannot encode " + file.getName());
            }
        } catch (IOException | RuntimeException e) {
            // A half-written file is deleted before the rethrow, so getThumbnailPath's length
            // check never reuses a broken file.
            file.delete();
            throw e;
        }
    }

    private InputStream openMedia(Uri uri) throws FileNotFoundException {
        InputStream in = getContentResolver().openInputStream(uri);
        // openInputStream can return null. Turning that into FileNotFoundException lets callers
        // handle it along their IOException paths.
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return in;
    }

    private static Uri mediaUri(String key) {
        // A key that starts with "/" is a local path and becomes a file uri; any other key is
        // parsed as a uri.
        return key.startsWith("/") ? Uri.fromFile(new File(key)) : Uri.parse(key);
    }

    // The camera app writes into a cache file that the file provider shares; onActivityResult answers.
    private void capturePhoto(MethodChannel.Result result) {
        if (pendingCapture != null) {
            result.error("capture_busy", "A photo capture is already running", null);
            return;
        }
        // A random UUID in the name keeps one capture from overwriting another in <cache>/camera.
        File file = new File(new File(getCacheDir(), "camera"), "photo-" + UUID.randomUUID() + ".jpg");
        file.getParentFile().mkdirs();
        try {
            Ref.ObjectRef<Uri> output = new Ref.ObjectRef<>();
            // getUriForFile throws IllegalArgumentException for a file outside the paths that the
            // provider under this authority shares, and startActivityForResult throws
            // ActivityNotFoundException when no app handles the intent. Both are RuntimeExceptions
            // and are caught below.
            output.element = FileProvider.getUriForFile(this, getPackageName() + ".update_files", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output.element)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // pendingCapture is set before the camera app starts so that onActivityResult finds
            // it. The catch clears it again, so a failed start does not make later calls answer
            // capture_busy.
            pendingCapture = new PendingMediaRequest(this, output, result, file);
            startActivityForResult(intent, CAPTURE_PHOTO_REQUEST);
        } catch (RuntimeException e) {
            pendingCapture = null;
            result.error("capture_failed", Objects.toString(e.getMessage(), "No camera app"), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PendingMediaRequest request = pendingCapture;
        // Results for other request codes, and results that come after stopMediaListeners cleared
        // the request, are ignored.
        if (requestCode != CAPTURE_PHOTO_REQUEST || request == null) {
            return;
        }
        pendingCapture = null;
        // The read and write grants given through the intent flags are revoked once the camera app
        // has returned.
        revokeUriPermission((Uri) request.sink.element, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // RESULT_OK with an empty file counts as no photo: the file is deleted and
        // capture_cancelled is sent.
        if (resultCode == RESULT_OK && request.file.length() > 0) {
            // CameraTask of type 4 gets the result, the file and its bare name, and runs right
            // here on the UI thread.
            new CameraTask(request.result, request.file, request.file.getName(), 4).run();
        } else {
            request.file.delete();
            request.result.error("capture_cancelled", "No photo was taken", null);
        }
    }

    private Object runVoice(MethodCall call) throws Exception {
        synchronized (voiceLock) {
            switch (call.method) {
                case "startVoice": {
                    if (voiceRecorder != null) {
                        throw new IllegalStateException("Voice capture is already running");
                    }
                    // The recorder is stored only after start returns, so a start that throws
                    // leaves voiceRecorder null and a retry stays possible.
                    VoiceRecorder recorder = new VoiceRecorder(new File(getCacheDir(), "voice"));
                    Map<String, Object> started = recorder.start();
                    voiceRecorder = recorder;
                    return started;
                }
                case "pollVoice":
                    // Polling with no capture running answers null, not an error.
                    return voiceRecorder == null ? null : voiceRecorder.pollMeter();
                default: {
                    // The default branch serves stopVoice. The field is cleared before the null
                    // check and before stop, so a stop that throws still leaves no recorder behind
                    // and a new startVoice can follow.
                    VoiceRecorder recorder = voiceRecorder;
                    voiceRecorder = null;
                    if (recorder == null) {
                        throw new IllegalStateException("No voice capture is running");
                    }
                    return recorder.stop(Boolean.TRUE.equals(call.argument("cancel")));
                }
            }
        }
    }

    // Plays the call tone on its own thread (TaskRunner kind 3); a replaced track is released here,
    // since its runner leaves it alone.
    private void startTone() {
        // At 16000 Hz, mono, 16-bit, 6400 bytes hold 200 ms of sound (16000 × 2 × 0.2). The buffer
        // takes that size or the platform minimum, whichever is larger.
        int minBuffer = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(16000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(minBuffer, 6400))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        AudioTrack previous;
        Thread previousJob;
        // The new track, its thread and the flag are published together under toneLock, and the
        // old pair is taken out in the same step, so two startTone calls never keep the same
        // previous track.
        synchronized (toneLock) {
            previous = toneTrack;
            previousJob = toneJob;
            tonePlaying = true;
            toneTrack = track;
            toneJob = new Thread(new TaskRunner(3, track, this), "blog-call-tone");
            toneJob.start();
        }
        // The wait and the release happen outside the lock. The old track is released only after
        // its thread has ended.
        if (previous != null) {
            try {
                previousJob.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            previous.release();
        }
    }

    public void onToneStopped() {
        // Called from the tone thread. The event is sent from the UI thread, where Flutter channel
        // calls have to run, and it is dropped while the channel does not exist.
        runOnUiThread(() -> {
            if (eventChannel != null) {
                eventChannel.invokeMethod("toneStopped", null);
            }
        });
    }

    // ---- calls, services, call bootstrap, launch intents

    private final Handler callHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so bootstrap calls run one at a time in the order they arrive.
     */
    private final ExecutorService bootstrapExecutor = Executors.newSingleThreadExecutor();
    private final ActivityRunnable scheduledCheck = new ActivityRunnable(this, 2);
    private AudioFocusRequest audioFocusRequest;
    /**
     * Holds the launch intent from onCreate until runDeferredAction takes it.
     */
    private Intent deferredIntent;

    private void onCallsCall(MethodCall call, MethodChannel.Result result) {
        CallNotifier.Companion calls = CallNotifier.Companion;
        CallNotifier actions = calls.getPrivateActions();
        switch (call.method) {
            case "showIncomingCall" -> {
                Object createdAt = call.argument("createdAt");
                // The Dart call is answered only when the last callback runs. That callback first
                // calls runScheduledCheck, so the stored deadline is checked again. createdAt is
                // passed as text whatever its Dart type is.
                calls.showIncomingCallNotification(this, callArg(call, "title"), callArg(call, "text"),
                        callArg(call, "callId"), callArg(call, "threadId"), callArg(call, "username"),
                        callArg(call, "profileImageUrl"),
                        calls.parseTimestampMillis(createdAt == null ? null : createdAt.toString()), null, true, () -> {
                            runOnUiThread(() -> {
                                runScheduledCheck();
                                result.success(null);
                            });
                            return Unit.INSTANCE;
                        });
            }
            case "cancelIncomingCall" -> {
                // force is true only when Dart sends a literal true.
                calls.cancelCallNotification(this, callArg(call, "callId"), Boolean.TRUE.equals(call.argument("force")));
                result.success(null);
            }
            case "checkCallAction" -> result.success(calls.checkCallAction(this, callArg(call, "callId")));
            case "markEventHandled" -> {
                actions.markEventHandled(this, callArg(call, "eventId"));
                result.success(null);
            }
            case "markCallTerminated" -> {
                actions.markCallTerminated(this, callArg(call, "callId"));
                result.success(null);
            }
            case "startCallService" -> {
                // The booleans have different defaults: incoming and camera are false unless sent
                // as true, and microphone is true unless sent as false. The extra carries the same
                // secret that handleLaunchIntent checks call actions against.
                NotificationHelper2.startForegroundService(this, new Intent(this, CallForegroundService.class)
                        .putExtra("call_id", callArg(call, "callId"))
                        .putExtra("thread_id", callArg(call, "threadId"))
                        .putExtra("username", callArg(call, "username"))
                        .putExtra("title", callArg(call, "title"))
                        .putExtra("body", callArg(call, "body"))
                        .putExtra("incoming", Boolean.TRUE.equals(call.argument("incoming")))
                        .putExtra("camera", Boolean.TRUE.equals(call.argument("camera")))
                        .putExtra("microphone", !Boolean.FALSE.equals(call.argument("microphone")))
                        .putExtra("call_intent_secret", actions.getIntentSecret(this)));
                result.success(null);
            }
            case "stopCallService" -> {
                actions.stopCallService(this, callArg(call, "callId"));
                result.success(null);
            }
            case "startLive" -> {
                // Missing booleans are left out, so the service keeps its stored values.
                Intent intent = new Intent(this, LiveForegroundService.class)
                        .putExtra("title", callArg(call, "title"))
                        .putExtra("stream_id", callArg(call, "streamId"));
                if (call.argument("muted") != null) intent.putExtra("muted", Boolean.TRUE.equals(call.argument("muted")));
                if (call.argument("camera") != null) intent.putExtra("camera", Boolean.TRUE.equals(call.argument("camera")));
                NotificationHelper2.startForegroundService(this, intent);
                result.success(null);
            }
            // stopService's boolean tells whether a running service was asked to stop, and that is
            // what Dart receives.
            case "stopLive" -> result.success(stopService(new Intent(this, LiveForegroundService.class)));
            case "startMediaService" -> {
                NotificationHelper2.startForegroundService(this, new Intent(this, MediaForegroundService.class)
                        .putExtra("title", callArg(call, "title"))
                        .putExtra("playing", !Boolean.FALSE.equals(call.argument("playing"))));
                result.success(null);
            }
            case "stopMediaService" -> result.success(stopService(new Intent(this, MediaForegroundService.class)));
            case "enterPip" -> {
                NotificationHelper2.enterPipMode(this, NotificationHelper2.createPipParamsBuilder().build());
                result.success(null);
            }
            case "requestAudioFocus" -> {
                // The same request is kept, since only that instance abandons the focus again.
                if (audioFocusRequest == null) {
                    audioFocusRequest = NotificationHelper2.setDelayedFocusGainDisabled(NotificationHelper2.createAudioFocusBuilder()).build();
                }
                // Only AUDIOFOCUS_REQUEST_GRANTED answers true; a delayed or failed request
                // answers false.
                result.success(getSystemService(AudioManager.class).requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
            case "abandonAudioFocus" -> {
                // With no request held, nothing is abandoned and the call still succeeds.
                if (audioFocusRequest != null) {
                    NotificationHelper2.abandonAudioFocus(getSystemService(AudioManager.class), audioFocusRequest);
                    audioFocusRequest = null;
                }
                result.success(null);
            }
            case "bootstrapRegister", "bootstrapStoreGrant", "bootstrapClaimGrant", "bootstrapSignProof",
                    "bootstrapForgetGrant", "bootstrapClearAll" -> bootstrapExecutor.execute(() -> {
                try {
                    Object reply = runBootstrap(call);
                    runOnUiThread(() -> result.success(reply));
                } catch (Exception e) {
                    // The error carries the exception's own message, which can be null.
                    runOnUiThread(() -> result.error("call_bootstrap", e.getMessage(), null));
                }
            });
            default -> result.notImplemented();
        }
    }

    /**
     * Runs on bootstrapExecutor. The default branch serves bootstrapClearAll, because onCallsCall
     * sends only the six bootstrap names here. Steps with no value answer null.
     */
    private Object runBootstrap(MethodCall call) {
        CallBootstrap bootstrap = CallBootstrap.INSTANCE;
        switch (call.method) {
            case "bootstrapRegister":
                return bootstrap.register(this, callArg(call, "deviceId"));
            case "bootstrapStoreGrant":
                bootstrap.storeGrant(this, callArg(call, "callId"), call.argument("grant"));
                return null;
            case "bootstrapClaimGrant":
                return bootstrap.claimGrant(this, callArg(call, "callId"), callArg(call, "action"), callArg(call, "proof"));
            case "bootstrapSignProof":
                return bootstrap.signProof(this, callArg(call, "deviceId"), callArg(call, "challenge"));
            case "bootstrapForgetGrant":
                bootstrap.forgetGrant(this, callArg(call, "callId"));
                return null;
            default:
                bootstrap.clearAll(this);
                return null;
        }
    }

    private static String callArg(MethodCall call, String key) {
        Object value = call.argument(key);
        // A missing argument becomes "", unlike mediaText's per-call fallbacks, so callees get
        // empty strings and never null.
        return value == null ? "" : value.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, not the one the activity was
        // created with.
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    // A call action (from the call notification or the call service) with the call intent secret
    // becomes the pending call action that runPendingWork hands to Dart; a tapped push with the
    // push secret hands its extras to Dart. Any other intent, or a wrong secret, does nothing.
    private void handleLaunchIntent(Intent intent) {
        // String.valueOf turns a null action into "null", which matches no case, so an intent
        // without an action does nothing.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        String callAction = switch (action) {
            case "app.velrinia.mobile.CALL" -> "open";
            case "app.velrinia.mobile.CALL_ANSWER" -> "answer";
            case "app.velrinia.mobile.CALL_DECLINE" -> "decline";
            case "app.velrinia.mobile.CALL_END" -> "end";
            default -> null;
        };
        String secret = CallNotifier.Companion.getPrivateActions().getIntentSecret(this);
        if (callAction != null && secretMatches(intent.getStringExtra("call_intent_secret"), secret)) {
            String callId = Objects.toString(intent.getStringExtra("call_id"), "").trim();
            // A blank call id drops the action, so no pending action is stored without a call.
            if (callId.isEmpty()) return;
            String eventId = Objects.toString(intent.getStringExtra("call_event_id"), "");
            String direction = intent.getStringExtra("direction");
            // A blank event id is replaced by a key built from the call id and action, and a
            // missing direction falls back to the incoming extra, where false means outgoing.
            // commit writes synchronously, so the values are stored before the ActivityRunnable of
            // kind 0 posted next runs.
            getSharedPreferences("blog_private_actions", MODE_PRIVATE).edit()
                    .putString("pending_call_id", callId)
                    .putString("pending_thread_id", Objects.toString(intent.getStringExtra("thread_id"), ""))
                    .putString("pending_username", Objects.toString(intent.getStringExtra("username"), ""))
                    .putString("pending_action", callAction)
                    .putString("pending_event_id", eventId.isBlank() ? CallNotifier.Companion.buildEventKey(callId, callAction) : eventId)
                    .putString("pending_direction", direction != null ? direction : intent.getBooleanExtra("incoming", false) ? "incoming" : "outgoing")
                    .putLong("pending_created_at", System.currentTimeMillis())
                    .commit();
            callHandler.post(new ActivityRunnable(this, 0));
        } else if (action.equals("app.velrinia.mobile.PUSH_OPEN") && secretMatches(intent.getStringExtra("push_intent_secret"), secret)) {
            Map<String, Object> extras = new HashMap<>();
            Bundle bundle = intent.getExtras();
            // Every extra except the secret is forwarded, so the secret is never sent to Dart.
            for (String key : bundle.keySet()) {
                if (!key.equals("push_intent_secret")) extras.put(key, bundle.get(key));
            }
            eventChannel.invokeMethod("pushOpened", extras);
        }
    }

    private static boolean secretMatches(String given, String expected) {
        // MessageDigest.isEqual compares the whole byte arrays rather than stopping at the first
        // difference. A missing extra never matches.
        return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    // Hands the pending call action (recorded from a launch intent) to Dart as callAction.
    public void runPendingWork() {
        Map<String, Object> pending = CallNotifier.Companion.getPrivateActions().loadPendingAction(this);
        // Nothing is sent while no action is pending or while the channel does not exist yet.
        if (pending != null && callControlChannel != null) callControlChannel.invokeMethod("callAction", pending);
    }

    // Handles the launch intent that onCreate kept until the channels and Dart were ready.
    public void runDeferredAction() {
        Intent intent = deferredIntent;
        // The field is cleared first, so a second run passes null and handleLaunchIntent then does
        // nothing.
        deferredIntent = null;
        handleLaunchIntent(intent);
    }

    // Cancels the displayed incoming-call notification once its stored deadline has passed, or
    // checks again at that deadline.
    public void runScheduledCheck() {
        SharedPreferences state = getSharedPreferences("blog_call_notification_state", MODE_PRIVATE);
        String callId = Objects.toString(state.getString("displayed_call_id", ""), "");
        // A missing deadline reads as 0 and gives a negative value. A deadline 30000 ms from now
        // posts scheduledCheck again in 30 s, while a deadline that has passed cancels the
        // notification at once.
        long left = state.getLong("displayed_call_deadline_ms", 0L) - System.currentTimeMillis();
        // The earlier posting is removed first, so at most one check is pending however often this
        // runs; an empty call id leaves none pending.
        callHandler.removeCallbacks(scheduledCheck);
        if (callId.isEmpty()) return;
        if (left <= 0) {
            CallNotifier.Companion.cancelCallNotification(this, callId, false);
        } else {
            callHandler.postDelayed(scheduledCheck, left);
        }
    }

    // Hands the live service's pending action (mute or end) to Dart as liveControl.
    public void handleLiveControl() {
        Map<String, Object> pending = CallNotifier.Companion.getLiveActions().loadPendingAction(this);
        // Works like runPendingWork, but with the live actions store and the liveControl method.
        if (pending != null && callControlChannel != null) callControlChannel.invokeMethod("liveControl", pending);
    }

    // ---- self-update

    private SiteDistributionUpdateBridge updateBridge;

    private void onUpdateCall(MethodCall call, MethodChannel.Result result) {
        // Created on the first update call and disposed in onDestroy.
        if (updateBridge == null) {
            updateBridge = new SiteDistributionUpdateBridge(this);
        }
        switch (call.method) {
            case "start":
                updateBridge.start((Map<?, ?>) call.arguments, result);
                break;
            case "status":
                updateBridge.status(result);
                break;
            case "install":
                updateBridge.install(result);
                break;
            default:
                result.notImplemented();
        }
    }

    // ---- settings

    private AppHost settingsHost;
    private final ExecutorService settingsExecutor = Executors.newSingleThreadExecutor();

    // Each call runs one settings task to its end, in order and off the UI thread, and answers
    // with what it left in value.
    private void onSettingsCall(MethodCall call, MethodChannel.Result result) {
        if (settingsHost == null) {
            // Built once from the application context on the first settings call.
            settingsHost = new AppHost(getApplicationContext());
        }
        AppHost host = settingsHost;
        // The key is read on the platform thread before the task is queued; a call without a key
        // passes null.
        String key = call.argument("key");
        // The one settings thread runs tasks in order, and each write blocks until DataStore has
        // saved it, so a get that Dart sends after a set sees the new value.
        settingsExecutor.execute(() -> {
            // The fetch tasks fill value.element and getAll assigns runBlocking's result to it.
            // The setters leave it null, so they answer null.
            Ref.ObjectRef<Object> value = new Ref.ObjectRef<>();
            try {
                switch (call.method) {
                    case "getString" -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, c) -> new BatchedFetchTask(key, host, value).run(c));
                    case "getBool" -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, c) -> new UntaggedFetchTask(key, host, value).run(c));
                    case "getStringList" -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, c) -> new TaggedFetchTask(key, host, value).run(c));
                    case "getAll" -> value.element = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, c) -> new ListSendTask(host, call.argument("keys")).run(c));
                    case "setString" -> writeSetting(SettingsLoader.INSTANCE.stringKey(key), call.<String>argument("value"));
                    case "setBool" -> writeSetting(SettingsLoader.INSTANCE.booleanKey(key), call.<Boolean>argument("value"));
                    // The list is stored as one string: ["a","b"] becomes !list!["a","b"], which
                    // decodeValue turns back into a list when it is read.
                    case "setStringList" -> writeSetting(SettingsLoader.INSTANCE.stringKey(key),
                            host.encodeValue(call.argument("value")));
                    default -> {
                        // An unknown method answers notImplemented and returns before the success
                        // reply below.
                        runOnUiThread(result::notImplemented);
                        return;
                    }
                }
            } catch (Exception e) {
                // Any failure of a task or a write answers a settings error with the exception's
                // message.
                runOnUiThread(() -> result.error("settings", e.getMessage(), null));
                return;
            }
            runOnUiThread(() -> result.success(value.element));
        });
    }

    private <T> void writeSetting(Preferences.Key<T> key, T value) throws InterruptedException {
        // runBlocking holds the settings thread until DataStore's edit has saved the one key.
        // settingsHost is already set, because onSettingsCall creates it before it queues the
        // task.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> PreferencesKt.edit(
                AppHostKt.getDataStore(settingsHost.getContext()), (preferences, next) -> {
                    preferences.set(key, value);
                    return Unit.INSTANCE;
                }, c));
    }
}
