/*
 * Drives MainActivity's media channel from the Dart side, with a ContentProvider registered under
 * the media authority serving one in-memory SQLite table as the device's MediaStore. Each test
 * seeds three rows (cat.png id 1, dog.png id 2, clip.mp4 id 3) and their files in setUp, then
 * sends method calls through DartReply and checks the answers, the rows and the files written.
 * Calls that MainActivity starts toward Dart are counted by idling the main looper and reading the
 * executor's recorded invocations. Audio tests swap in sources and shadows that sleep per block so
 * background threads run at a real pace.
 */
package app.velrinia.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Plays Dart on MainActivity's media channel over a MediaStore stand-in with three rows. */
@RunWith(RobolectricTestRunner.class)
public class MediaChannelTest {
  /** MediaStore stand-in: one SQLite table behind the images, video and files uris. */
  public static final class MediaStoreStandIn extends ContentProvider {
    /**
     * In-memory database created in onCreate; row() and the tests also read and write it directly,
     * bypassing the provider.
     */
    SQLiteDatabase db;

    @Override public boolean onCreate() {
      db = SQLiteDatabase.create(null);
      // Holds images, video and other files in one table, told apart only by media_type (1 image,
      // 3 video).
      db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, date_added INTEGER,"
          + " _size INTEGER, bucket_id TEXT, bucket_display_name TEXT, _data TEXT, media_type INTEGER,"
          + " relative_path TEXT, is_pending INTEGER)");
      return true;
    }

    /**
     * Turns a uri into a WHERE clause: for the images uri ending in /media/1 it yields "media_type
     * = 1 AND _id = 1"; a collection path ending in /media or /file matches every id, and any
     * caller selection is ANDed on in parentheses.
     */
    static String where(Uri uri, String selection) {
      String path = uri.getPath();
      String kind = path.contains("/images/") ? "media_type = 1" : path.contains("/video/") ? "media_type = 3" : "1";
      String id = path.endsWith("/media") || path.endsWith("/file") ? "1" : "_id = " + ContentUris.parseId(uri);
      return kind + " AND " + id + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      return db.query("files", projection, where(uri, selection), args, null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      // The kind comes from the uri, not from the caller's values, so saveToGallery rows get the
      // type of the collection they were inserted into.
      values.put("media_type", uri.getPath().contains("/video/") ? 3 : 1);
      long id = db.insert("files", null, values);
      values.clear();
      // The backing file path needs the new row id, so it is set by a second update after the
      // insert; openFile later opens this path.
      values.put("_data", new File(getContext().getFilesDir(), "store-" + id).getPath());
      db.update("files", values, "_id = " + id, null);
      return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return db.update("files", values, where(uri, selection), args);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return db.delete("files", where(uri, selection), args);
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Finds the row's _data with the same uri filter as query, so a missing or wrong-kind id
      // throws FileNotFoundException instead of opening a file.
      try (Cursor cursor = query(uri, new String[] {"_data"}, null, null, null)) {
        if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
      }
    }
  }

  Application app;
  MainActivity activity;
  DartExecutor dart;
  MediaStoreStandIn store;
  /**
   * Kept so tests can address the seeded image and video by file path or file uri as well as by
   * content uri.
   */
  File cat;
  File clip;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Both read permissions start granted; deniedPermissionAnswersEmptyLists revokes video to
    // check the fallback.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    store = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
    // Dates 300, 200, 100 fix the order: newest first is cat, dog, clip; oldest first is clip,
    // dog, cat.
    cat = row("cat.png", "image/png", 300, "b1", "Camera", 1, png(1200, 800));
    // Bucket b2 has only this row; listsAlbumsWithCountsNewestCoverAndFallbackTitle expects its
    // album title to come back as the fallback text rather than "123".
    row("dog.png", "image/png", 200, "b2", "123", 1, png(40, 30));
    clip = row("clip.mp4", "video/mp4", 100, "b1", "Camera", 3, new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    // The activity is built after the rows exist so its channel sees a filled store from the first
    // call.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
  }

  @After
  public void tearDown() {
    // The audio source is static in the shadow, so it is cleared to keep it out of later tests.
    ShadowAudioRecord.clearSource();
    store.db.close();
  }

  static byte[] png(int width, int height) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  /**
   * Writes bytes to a file under filesDir and inserts a row pointing at it; rows get ids 1, 2, 3
   * in call order.
   */
  File row(String name, String mime, int date, String bucket, String album, int type, byte[] bytes) throws Exception {
    File file = new File(app.getFilesDir(), name);
    Files.write(file.toPath(), bytes);
    ContentValues values = new ContentValues();
    values.put("_display_name", name);
    values.put("mime_type", mime);
    values.put("date_added", date);
    values.put("_size", bytes.length);
    values.put("bucket_id", bucket);
    values.put("bucket_display_name", album);
    values.put("_data", file.getPath());
    values.put("media_type", type);
    store.db.insert("files", null, values);
    return file;
  }

  DartReply call(String method, Map<String, ?> args) throws InterruptedException {
    return DartReply.call(dart, "app.velrinia.mobile/media", method, args);
  }

  Object ok(String method, Map<String, ?> args) throws InterruptedException {
    return call(method, args).ok();
  }

  Map<?, ?> okMap(String method, Map<String, ?> args) throws InterruptedException {
    return (Map<?, ?>) ok(method, args);
  }

  /**
   * Picks one key out of each map in a list answer, keeping order, for compact list assertions.
   */
  static List<Object> field(Object list, String key) {
    return ((List<?>) list).stream().map(item -> ((Map<?, ?>) item).get(key)).collect(java.util.stream.Collectors.toList());
  }

  long sentCount(String method) {
    // Idles first so any message MainActivity posted to the main looper has been sent before
    // counting.
    shadowOf(getMainLooper()).idle();
    return dart.invoked.stream().filter(invocation -> invocation.method().equals(method)).count();
  }

  boolean sentToDart(String method) throws InterruptedException {
    // Polls for up to about ten seconds (2000 × 5 ms) for a message sent from a background thread.
    for (int i = 0; i < 2000; i++) {
      if (sentCount(method) > 0) return true;
      Thread.sleep(5);
    }
    return false;
  }

  @Test
  public void listsMediaByKindBucketAndAllWithBothPermissions() throws Exception {
    // Bucket b1 holds cat and clip, but type image keeps only cat.
    Object images = ok("listMedia", Map.of("type", "image", "bucketId", "b1"));
    assertEquals(List.of("cat.png"), field(images, "name"));
    assertEquals(List.of("content://media/external/images/media/1"), field(images, "uri"));
    assertTrue(new File((String) field(images, "thumbnailPath").get(0)).length() > 0);

    Object all = ok("listMedia", Map.of("type", "all", "sort", "oldest"));
    assertEquals(List.of("clip.mp4", "dog.png", "cat.png"), field(all, "name"));
    assertEquals(List.of("video", "image", "image"), field(all, "kind"));
    // With the default newest-first order (cat, dog, clip), offset 1 and limit 1 leave only dog.
    assertEquals(List.of("dog.png"), field(ok("listMedia", Map.of("type", "all", "limit", 1, "offset", 1)), "name"));
  }

  @Test
  public void listsAlbumsWithCountsNewestCoverAndFallbackTitle() throws Exception {
    Object albums = ok("listAlbums", Map.of("type", "all"));
    // Camera holds cat and clip (count 2), bucket b2 holds dog (count 1).
    assertEquals(List.of("Camera", "Другие"), field(albums, "title"));
    assertEquals(List.of(2, 1), field(albums, "count"));
    // The cover is Camera's newest row, cat with date 300 and id 1, given as a files uri.
    assertEquals("content://media/external/file/1", field(albums, "coverUri").get(0));
  }

  @Test
  public void deniedPermissionAnswersEmptyLists() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
    assertEquals(List.of(), ok("listMedia", Map.of("type", "video")));
    assertEquals(List.of(), ok("listAlbums", Map.of("type", "video")));
    // With video denied, type all keeps just the two images, newest first.
    assertEquals(List.of("cat.png", "dog.png"), field(ok("listMedia", Map.of("type", "all")), "name"));
  }

  @Test
  public void optimizesAnImageIntoAScaledJpeg() throws Exception {
    File file = new File((String) okMap("optimizeImage", Map.of("id", "1", "thumbnail", true)).get("path"));
    Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(file.getPath());
    // The 1200×800 source scaled to width 512 keeps its ratio: 800 × 512 / 1200 = 341.33,
    // truncated to 341.
    assertEquals(512, bitmap.getWidth());
    assertEquals(341, bitmap.getHeight());
    // No row has id 99, so the call is expected to answer this error code.
    assertEquals("image_optimization_failed", call("optimizeImage", Map.of("id", "99")).code);
  }

  @Test
  public void copiesPickedFilesAndRefusesOneOverItsLimit() throws Exception {
    Map<?, ?> copied = okMap("copyFile", Map.of("uri", "content://media/external/images/media/2"));
    assertEquals("dog.png", copied.get("name"));
    assertArrayEquals(png(40, 30), Files.readAllBytes(new File((String) copied.get("path")).toPath()));

    // A file uri is accepted too; the reported size must match the source file's length.
    Map<?, ?> business = okMap("copyBusinessFile", Map.of("uri", Uri.fromFile(cat).toString(), "size", 100000));
    assertEquals(cat.length(), business.get("size"));
    assertEquals("file_too_large", call("copyBusinessFile", Map.of("uri", "content://media/external/images/media/2", "size", 10)).code);
    // A copy refused for size must leave no file behind in the cache subdirectory.
    assertFalse(new File(app.getCacheDir(), "acme-business/dog.png").exists());
    // This authority has no provider, so opening the uri fails and the call answers copy_failed.
    assertEquals("copy_failed", call("copyFile", Map.of("uri", "content://nowhere/file/7", "name", "x.bin")).code);
  }

  @Test
  public void describesMediaAndWritesAVideoFrame() throws Exception {
    // The limit is 1 << 20 = 1048576; an image is expected to report a duration of 0.
    Map<?, ?> info = okMap("mediaInfo", Map.of("key", "content://media/external/images/media/1", "limit", 1 << 20));
    assertEquals(Arrays.asList(1200, 800, 0L, "image/png", cat.length()),
        Arrays.asList(info.get("width"), info.get("height"), info.get("duration"), info.get("mime"), info.get("size")));
    assertEquals("media_info_failed", call("mediaInfo", Map.of("key", cat.getPath(), "limit", 10)).code);

    // The frame is registered at 1,500,000 µs, the 1500 ms the call asks for; 9000 ms has no
    // frame, so that call fails.
    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, Uri.fromFile(clip)), 1_500_000,
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    File frame = new File((String) okMap("videoFrame", Map.of("path", clip.getPath(), "timeMs", 1500, "id", 3, "exact", true)).get("path"));
    // The expected name is built from the id and the time: 3 and 1500 give 3-1500.jpg.
    assertEquals("3-1500.jpg", frame.getName());
    assertTrue(frame.length() > 0);
    assertEquals("video_frame_failed", call("videoFrame", Map.of("path", clip.getPath(), "timeMs", 9000)).code);
  }

  @Test
  public void savesAFileIntoTheGallery() throws Exception {
    Map<?, ?> saved = okMap("saveToGallery", Map.of("path", cat.getPath(), "name", "kept.png", "mime", "image/png"));
    Uri uri = Uri.parse((String) saved.get("uri"));
    // Reads the inserted row back through the provider to check it was finished (is_pending 0) and
    // filled with the same bytes.
    try (Cursor cursor = store.query(uri, new String[] {"_display_name", "is_pending", "relative_path", "_data"}, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("kept.png", cursor.getString(0));
      assertEquals(0, cursor.getInt(1));
      assertEquals("Pictures", cursor.getString(2));
      assertArrayEquals(Files.readAllBytes(cat.toPath()), Files.readAllBytes(new File(cursor.getString(3)).toPath()));
    }
  }

  @Test
  public void recordsAVoiceTakeAsWav() throws Exception {
    // Every read fills its block with 16384 and sleeps 20 ms, so recording runs at a paced rate
    // with a known peak.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        Arrays.fill(buffer, offset, offset + size, (short) 16384);
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return size;
      }
    });
    File file = new File((String) okMap("startVoice", Map.of()).get("path"));
    Object amplitude = 0;
    // Polls up to 200 times, 10 ms apart, until the recorder has read a block and reports a
    // non-zero amplitude.
    for (int i = 0; i < 200 && amplitude.equals(0); i++) {
      Thread.sleep(10);
      amplitude = okMap("pollVoice", Map.of()).get("amplitude");
    }
    assertEquals(16384, amplitude);
    Map<?, ?> take = okMap("stopVoice", Map.of("cancel", false));
    byte[] bytes = Files.readAllBytes(file.toPath());
    ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(bytes, 0, 4));
    assertEquals("WAVEfmt ", new String(bytes, 8, 8));
    // Checks the little-endian WAV header: RIFF size at offset 4 is length − 8, sample rate at 24
    // is 48000, data size at 40 is length − 44.
    assertEquals(bytes.length - 8, header.getInt(4));
    assertEquals(48000, header.getInt(24));
    assertEquals(bytes.length - 44, header.getInt(40));
    assertEquals((long) bytes.length, take.get("size"));
    // With no take running, a second stop is expected to answer voice_failed.
    assertEquals("voice_failed", call("stopVoice", Map.of()).code);
  }

  /** The speaker's part: it takes each tone block, in the 20 ms that the block lasts. */
  @Implements(AudioTrack.class)
  public static class PlayingSpeaker extends ShadowAudioTrack {
    /**
     * Returns the whole block after 20 ms, so the tone thread neither spins nor stalls.
     */
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return sizeInShorts;
    }
  }

  @Test
  @Config(shadows = PlayingSpeaker.class)
  public void startedToneStopsAndTellsDart() throws Exception {
    ok("startTone", null);
    // 300 ms of writing without a stop must not produce toneStopped on its own.
    Thread.sleep(300);
    assertEquals(0, sentCount("toneStopped"));
    ok("stopTone", null);
    assertTrue(sentToDart("toneStopped"));
    // Waits a little longer to check that stopping sends toneStopped once, not twice.
    Thread.sleep(100);
    assertEquals(1, sentCount("toneStopped"));
    assertNull(activity.toneTrack);
  }

  @Test
  public void listsAudioDevicesAndPushesChanges() throws Exception {
    AudioManager audio = app.getSystemService(AudioManager.class);
    // Adding the device with notification on fires the registered callback, which is expected to
    // push audioDevicesChanged.
    shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), true);
    assertTrue(sentToDart("audioDevicesChanged"));
    assertEquals(List.of(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), field(ok("listAudioDevices", null), "type"));
  }

  @Test
  public void capturedPhotoAnswersItsCacheFile() throws Exception {
    DartReply reply = new DartReply();
    // Sent without awaiting, because the answer comes only after the camera activity returns a
    // result.
    dart.call("app.velrinia.mobile/media", "capturePhoto", null, reply);
    Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // Writes the photo where the camera intent asked, as a camera app would.
    try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
      out.write(png(8, 8));
    }
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    // receiveResult delivers the result synchronously, so the reply must already be done without
    // idling.
    assertTrue(reply.done);
    File photo = new File((String) ((Map<?, ?>) reply.value).get("path"));
    assertEquals(new File(app.getCacheDir(), "camera"), photo.getParentFile());
    assertArrayEquals(png(8, 8), Files.readAllBytes(photo.toPath()));
  }
}
