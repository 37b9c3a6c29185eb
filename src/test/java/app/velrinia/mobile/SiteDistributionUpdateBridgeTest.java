/*
 * Drives MainActivity's update channel from the Dart side against shadowed DownloadManager and
 * PackageManager. Each test starts an update with arguments naming build 57, the app's package and
 * a SHA-256 hash, then plays the download finishing by writing bytes to the requested destination
 * and registering archive info with a chosen signer. Status calls then show the check running in
 * the background until it leaves validating as ready or failed. The installed app is set to
 * version 56 and signed with the same key string that passing archives use.
 */
package app.velrinia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class SiteDistributionUpdateBridgeTest {
  private static final String URL = "https://updates.example/download/BLOG-2.4.1-release.apk";
  /**
   * The test's APK bytes; their SHA-256 is the hash a passing start sends and the length is the
   * expected size.
   */
  private final byte[] apk = "a release apk of build 57".getBytes(StandardCharsets.UTF_8);

  private MainActivity activity;
  private PackageManager packageManager;
  private ShadowDownloadManager downloads;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    packageManager = activity.getPackageManager();
    PackageInfo installed = shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName());
    // One below latestBuild 57, so the offered build is newer than the installed one.
    installed.setLongVersionCode(56);
    installed.signingInfo = signedBy("release-key");
    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    downloads = shadowOf(manager);
    // Android numbers downloads from 1; the shadow's first id is 0, so the device holds one already.
    manager.enqueue(new DownloadManager.Request(Uri.parse("https://other.example/file.bin")));
  }

  @Test
  public void acceptedUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
    // The hash matches the bytes that finishDownload will write, so this flow is expected to end
    // ready.
    Map<?, ?> started = call("start", startArgs(sha256(apk)));
    assertEquals("pending", started.get("state"));
    // Two requests: the one enqueued in setUp plus this start's, which is therefore request 1.
    assertEquals(2, downloads.getRequestCount());
    DownloadManager.Request request = downloads.getRequest(1);
    assertEquals(URL, shadowOf(request).getUri().toString());
    assertEquals("pending", call("status", null).get("state"));

    File file = finishDownload(request, apk, signedBy("release-key"));
    assertEquals("validating", call("status", null).get("state"));
    Map<?, ?> checked = awaitCheck();
    assertEquals("ready", checked.get("state"));
    assertEquals((long) apk.length, checked.get("downloadedBytes"));

    // Install permission is granted first so install hands off to the installer instead of asking
    // for it.
    shadowOf(packageManager).setCanRequestPackageInstalls(true);
    assertEquals("installing", call("install", null).get("state"));
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = installer.getData();
    // The installer gets a content uri under the app's update_files authority, not a file path,
    // and its size must match the APK.
    assertEquals("content://app.velrinia.mobile.update_files/updates/" + file.getName(), uri.toString());
    try (Cursor served = activity.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(served.moveToFirst());
      assertEquals(apk.length, served.getLong(served.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
  }

  @Test
  public void wrongHostOrHashIsRefusedAndAFileWithAnotherHashOrSignerFails() throws Exception {
    Map<String, Object> wrongHost = startArgs(sha256(apk));
    wrongHost.put("url", "https://mirror.example/download/BLOG-2.4.1-release.apk");
    assertEquals("Адрес APK не прошёл проверку.", call("start", wrongHost).get("errorText"));
    // A hash value that is not the file's SHA-256 digest is refused before any download starts.
    assertEquals("Для APK не задана контрольная сумма.", call("start", startArgs("abc123")).get("errorText"));
    // Neither refused start enqueued anything; only setUp's request exists.
    assertEquals(1, downloads.getRequestCount());

    // Started with the hash of other bytes, so the downloaded APK's hash check is expected to
    // fail.
    call("start", startArgs(sha256("another build".getBytes(StandardCharsets.UTF_8))));
    finishDownload(downloads.getRequest(1), apk, signedBy("release-key"));
    call("status", null);
    Map<?, ?> checked = awaitCheck();
    assertEquals("failed", checked.get("state"));
    assertEquals("Контрольная сумма APK не совпадает.", checked.get("errorText"));
    assertEquals("failed", call("install", null).get("state"));

    call("start", startArgs(sha256(apk)));
    // The hash matches this time, but the archive is signed with a different key than the
    // installed app.
    finishDownload(downloads.getRequest(2), apk, signedBy("someone-else"));
    call("status", null);
    assertEquals("APK подписан другим сертификатом.", awaitCheck().get("errorText"));
  }

  /** Android's parser, held until the test lets the check go on. */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class HeldParser extends ShadowApplicationPackageManager {
    /**
     * Static because the shadow instance is made by Robolectric; entered is released when the
     * parser is reached, released lets it go on.
     */
    static final Semaphore entered = new Semaphore(0);
    static final Semaphore released = new Semaphore(0);

    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      entered.release();
      released.acquireUninterruptibly();
      return super.getPackageArchiveInfo(path, flags);
    }
  }

  @Test
  @Config(shadows = HeldParser.class)
  public void aCheckOutrunByANewStartLeavesTheNewDownloadToItsOwnCheck() throws Exception {
    call("start", startArgs(sha256(apk)));
    finishDownload(downloads.getRequest(1), apk, signedBy("release-key"));
    call("status", null);
    // Blocks until the first download's check is parked inside the parser.
    HeldParser.entered.acquire();

    assertEquals("pending", call("start", startArgs(sha256(apk))).get("state"));
    // The second download's bytes differ from the APK whose hash was sent, so only its own check
    // can fail.
    finishDownload(downloads.getRequest(2), "a release apk of build 58".getBytes(StandardCharsets.UTF_8),
        signedBy("release-key"));
    HeldParser.released.release();
    // The final state must be the new download's hash failure, not a result of the older check let
    // go just before.
    assertEquals("Контрольная сумма APK не совпадает.", awaitCheck().get("errorText"));
  }

  /**
   * A mutable map so tests can replace single entries such as url.
   */
  private Map<String, Object> startArgs(String sha) {
    Map<String, Object> args = new HashMap<>();
    args.put("channel", "android_apk");
    args.put("url", URL);
    args.put("packageName", activity.getPackageName());
    args.put("latestBuild", 57);
    args.put("apkSha256", sha);
    args.put("apkSizeBytes", apk.length);
    return args;
  }

  // Plays DownloadManager finishing the download into the requested file, and Android's parser.
  private File finishDownload(DownloadManager.Request request, byte[] content, SigningInfo signer)
      throws Exception {
    // Writes to the destination the request named, as DownloadManager would, then marks it
    // successful with full byte counts.
    File file = new File(shadowOf(request).getDestination().getPath());
    Files.write(file.toPath(), content);
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    shadowOf(request).setBytesSoFar(content.length);
    shadowOf(request).setTotalSize(content.length);
    PackageInfo archive = new PackageInfo();
    archive.packageName = activity.getPackageName();
    // Matches latestBuild and the app's package, so only the hash and signer decide the outcome.
    archive.setLongVersionCode(57);
    archive.signingInfo = signer;
    shadowOf(packageManager).setPackageArchiveInfo(file.getAbsolutePath(), archive);
    return file;
  }

  private Map<?, ?> awaitCheck() throws InterruptedException {
    // Polls up to 100 times, 50 ms apart, about five seconds, until the state leaves validating.
    for (int i = 0; i < 100; i++) {
      Map<?, ?> status = call("status", null);
      if (!"validating".equals(status.get("state"))) {
        return status;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the check did not finish");
  }

  private Map<?, ?> call(String method, Object args) throws InterruptedException {
    return (Map<?, ?>) DartReply.call(activity.getFlutterEngine().getDartExecutor(), "app.velrinia.mobile/update",
        method, args).ok();
  }

  /**
   * Different key strings give different signature bytes, which is how the signer mismatch is
   * made.
   */
  private static SigningInfo signedBy(String key) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] {new Signature(key.getBytes(StandardCharsets.UTF_8))});
    return info;
  }

  /**
   * Lowercase hex, two digits per byte, 64 characters for a SHA-256 digest.
   */
  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
