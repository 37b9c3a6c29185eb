/*
 * Robolectric tests that feed the app's push receiver the broadcast Firebase Messaging delivers,
 * then inspect what it posts through the shadow NotificationManager. A process-wide https handler
 * answers every request with a generated red PNG. It records the URL in fetched and holds each
 * answer in connect until gate opens, so a test sees the notification first with its placeholder
 * and again after the avatar lands. push returns the receiver's PendingResult, finished tells
 * whether that result has been finished, and await polls a condition while draining the main
 * looper. A test puts in a fresh one-count latch before a push whose avatar it wants held, and
 * counts it down to release it.
 */
package app.velrinia.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.PowerManager;
import app.background.AvatarLoader;
import app.background.CallNotifier;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VelriNiaCallPushReceiverTest {
  /** URLs the avatar host was asked for. */
  static final List<String> fetched = new CopyOnWriteArrayList<>();
  /** While closed, the avatar host holds its answers back. */
  static volatile CountDownLatch gate = new CountDownLatch(0);

  /** The avatar host's part: every https URL answers a red PNG. */
  @BeforeClass
  public static void installAvatarHost() {
    // setURLStreamHandlerFactory may be called once per JVM; a second call throws an Error, which
    // the catch below swallows.
    try {
      // Returning null for every other protocol leaves those to the default handlers.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) {
          return new HttpURLConnection(url) {
            final byte[] body = redPng();

            // The URL is recorded before waiting, so a request shows up in fetched even while its
            // answer is held.
            @Override public void connect() throws IOException {
              fetched.add(url.toString());
              try {
                // The boolean result is ignored: after five seconds with the gate still closed,
                // the connection goes ahead as if it had opened.
                gate.await(5, TimeUnit.SECONDS);
              } catch (InterruptedException e) {
                // An interrupt reaches the reader as a failed fetch rather than a hang.
                throw new IOException(e);
              }
            }
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public int getResponseCode() { return 200; }
            @Override public String getHeaderField(String name) {
              // Only content type and length are answered; any other header reads as null.
              return "content-type".equalsIgnoreCase(name) ? "image/png"
                  : "content-length".equalsIgnoreCase(name) ? String.valueOf(body.length) : null;
            }
            // A fresh stream per call, so each read sees the whole body.
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
          };
        }
      });
    } catch (Error alreadyInstalled) {
      // one factory per JVM: the one installed by an earlier run of this class serves
    }
  }

  /**
   * A 40 by 40 bitmap of one opaque colour, so any pixel of a scaled copy is still red; that lets
   * the call test probe pixel (96, 96) of the caller icon whatever size it was scaled to.
   */
  static byte[] redPng() {
    Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  Application app;
  ShadowNotificationManager notifications;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, "com.google.android.c2dm.permission.SEND");
    notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    // isInForeground is static and the chat test sets it to true, so every test starts with the
    // app in the background.
    MainActivity.isInForeground = false;
  }

  /** Sends a push broadcast as Firebase does and returns the receiver's PendingResult. */
  BroadcastReceiver.PendingResult push(String... extras) {
    // The package makes the broadcast explicit, so only this app's receivers get it.
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
    // Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
    // last key.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    app.sendBroadcast(intent);
    // Idling delivers the broadcast and runs whatever the receiver posted to the main thread
    // before returning.
    shadowOf(getMainLooper()).idle();
    // Takes the first receiver registered for the action; the tests rely on the push receiver
    // being that one.
    BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(intent).get(0);
    // The original PendingResult is the one goAsync hands the receiver, so its finish call marks
    // this result's future done.
    return shadowOf(receiver).getOriginalPendingResult();
  }

  static boolean finished(BroadcastReceiver.PendingResult result) {
    // True once the receiver has called finish on the result.
    return ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone();
  }

  /** Lets the avatar download finish on its executor and its delivery run on the main thread. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so results
    // posted back from the download thread run; the final assertTrue fails the test if the
    // condition never held.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** Plays Dart on MainActivity's calls channel. */
  void dartCalls(MainActivity activity, String method, String callId) throws InterruptedException {
    // Invokes method on the calls channel with the callId as Dart would and reads the reply with
    // ok().
    DartReply.call(activity.getFlutterEngine().getDartExecutor(), "app.velrinia.mobile/calls", method,
        Map.of("callId", callId)).ok();
  }

  /** The caller's picture as the call style shows it. */
  static Bitmap callerIcon(Notification notification) {
    // Reads the Person stored for the call style and its icon bitmap; a notification without a
    // call person throws NullPointerException here.
    return notification.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getIcon().getBitmap();
  }

  static String action(PendingIntent intent) {
    // Robolectric keeps the Intent the PendingIntent wraps; its action shows which intent a tap or
    // button fires.
    return shadowOf(intent).getSavedIntent().getAction();
  }

  @Test
  public void incomingCallPushRingsAndLateAvatarFollowsTheDisplayedCall() throws Exception {
    // The current time as created_at, reused by all three pushes below.
    String now = String.valueOf(System.currentTimeMillis());
    // Closed gate: the avatar download blocks in connect while the ringing notification is
    // checked.
    gate = new CountDownLatch(1);
    BroadcastReceiver.PendingResult first = push("category", "call", "call_id", "c1", "thread_id", "t1",
        "sender_username", "anna", "sender_avatar_url", "https://primary.example/c1.png", "created_at", now,
        "title", "Anna", "body", "Входящий звонок");

    // The receiver holds a wake lock while the call rings and its avatar is pending.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    assertEquals("c1", CallNotifier.Companion.getOwnerCallId());
    // The call notification is posted under one fixed id with no tag.
    Notification ringing = notifications.getNotification(20240613);
    assertEquals("app.velrinia.mobile.CALL", action(ringing.contentIntent));
    assertEquals("app.velrinia.mobile.CALL_ANSWER",
        action(ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)));
    assertEquals("app.velrinia.mobile.CALL_DECLINE",
        action(ringing.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class)));
    // Until the avatar arrives, the caller icon equals the placeholder generated for the title.
    assertTrue(callerIcon(ringing).sameAs(AvatarLoader.createPlaceholder("Anna")));
    // The broadcast stays open while the download is held.
    assertFalse(finished(first));

    // Releasing the download lets the receiver repost the call with the red picture and then
    // finish the broadcast.
    gate.countDown();
    await(() -> finished(first));
    assertEquals(Color.RED, callerIcon(notifications.getNotification(20240613)).getPixel(96, 96));

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
    // cancelIncomingCall from Dart removes the ringing notification.
    dartCalls(activity, "cancelIncomingCall", "c1");
    assertNull(notifications.getNotification(20240613));
    gate = new CountDownLatch(1);
    // The second call uses kind instead of category and has no sender_username, yet still rings at
    // once.
    BroadcastReceiver.PendingResult second = push("kind", "call", "call_id", "c2", "created_at", now,
        "title", "Boris", "sender_avatar_url", "https://primary.example/c2.png");
    assertNotNull(notifications.getNotification(20240613));
    // Cancelled while c2's avatar is still held: when the download completes afterwards, the
    // notification must not come back.
    dartCalls(activity, "cancelIncomingCall", "c2");
    gate.countDown();
    await(() -> finished(second));
    assertNull(notifications.getNotification(20240613));

    // After markCallTerminated, a fresh push for c2 finishes straight away and posts nothing.
    dartCalls(activity, "markCallTerminated", "c2");
    assertTrue(finished(push("kind", "call", "call_id", "c2", "created_at", now, "title", "Boris")));
    assertNull(notifications.getNotification(20240613));
  }

  @Test
  public void chatPushesArePostedStyledSkippedOrOnlySounded() throws Exception {
    // Closed gate, so the first post can be checked before its avatar arrives.
    gate = new CountDownLatch(1);
    BroadcastReceiver.PendingResult dm = push("category", "chats", "kind", "dm_message", "thread_id", "t5",
        "google.message_id", "m1", "sender_display_name", "Vera", "body", "hi",
        "sender_avatar_url", "https://cdn.primary.example/vera.png");
    // Chat notifications are tagged with the thread id and numbered 310000 plus the low 16 bits of
    // its hash; the mask keeps the part added non-negative, so ids fall in 310000..375535 whatever
    // the hash's sign.
    int id = 310000 + ("t5".hashCode() & 0xFFFF);
    Notification posted = notifications.getNotification("t5", id);
    assertEquals(Notification.CATEGORY_MESSAGE, posted.category);
    assertEquals(Notification.MessagingStyle.class.getName(), posted.extras.getString(Notification.EXTRA_TEMPLATE));
    // The first post may alert: FLAG_ONLY_ALERT_ONCE is not set.
    assertEquals(0, posted.flags & Notification.FLAG_ONLY_ALERT_ONCE);

    gate.countDown();
    await(() -> finished(dm));
    String url = "https://cdn.primary.example/vera.png";
    // The fetched avatar is cached in memory keyed by URL and on disk under notification_avatars,
    // named by the URL's SHA-256 as 64 lowercase hex digits plus .png.
    assertNotNull(AvatarLoader.avatarCache.get(url));
    assertTrue(AvatarLoader.sha256Hex(url).matches("[0-9a-f]{64}"));
    assertTrue(new File(app.getCacheDir(), "notification_avatars/" + AvatarLoader.sha256Hex(url) + ".png").isFile());
    Notification reposted = notifications.getNotification("t5", id);
    // The repost carrying the avatar sets FLAG_ONLY_ALERT_ONCE, so the update does not alert a
    // second time.
    assertTrue((reposted.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);

    // Same google.message_id as before: the push finishes at once and the posted notification
    // stays equal to the repost.
    assertTrue(finished(push("category", "chats", "kind", "dm_message", "thread_id", "t5",
        "google.message_id", "m1", "body", "again")));
    assertEquals(reposted, notifications.getNotification("t5", id));

    // silent is accepted in upper case and routes this like to the silent channel; the avatar on
    // this host is never requested.
    assertTrue(finished(push("category", "social", "kind", "like", "thread_id", "t6", "silent", "TRUE",
        "sender_avatar_url", "https://unlisted.example/x.png")));
    assertEquals("blog_updates_silent_v2", notifications.getNotification("t6", 310000 + ("t6".hashCode() & 0xFFFF)).getChannelId());
    assertFalse(fetched.contains("https://unlisted.example/x.png"));

    // With the activity in the foreground, a chat push finishes without adding a notification.
    MainActivity.isInForeground = true;
    int before = notifications.size();
    assertTrue(finished(push("category", "chats", "kind", "dm_message", "thread_id", "t7", "body", "seen")));
    assertEquals(before, notifications.size());
  }

  @Test
  public void aHangingAvatarFetchFinishesTheBroadcastAtTheTimeoutAndOnlyOnce() throws Exception {
    gate = new CountDownLatch(1);
    // Closed gate: the avatar request waits in connect for up to five real seconds.
    BroadcastReceiver.PendingResult slow = push("category", "social", "kind", "follow", "thread_id", "t8",
        "sender_avatar_url", "https://secondary.example/slow.png");
    // idleFor advances the main looper's clock: after 8 seconds the broadcast is still open, after
    // 9 it is finished, so the avatar timeout falls between the two.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertFalse(finished(slow));
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(finished(slow));

    // Opening the gate lets the late download complete after the broadcast was finished; its
    // result must still reach the notification, reposted with FLAG_ONLY_ALERT_ONCE.
    gate.countDown();
    int id = 310000 + ("t8".hashCode() & 0xFFFF);
    await(() -> (notifications.getNotification("t8", id).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
  }
}
