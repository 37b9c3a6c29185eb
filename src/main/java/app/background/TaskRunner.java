/*
 * Dispatches one of twelve unrelated jobs chosen by the integer type, casting the two untyped
 * arguments to whatever that job needs, so each type must be paired with arguments of the matching
 * classes or run() fails with ClassCastException. The jobs cover registering with a Registry,
 * releasing resources, tearing down a worker's store, pool, executor and thread, downloading,
 * caching and delivering an avatar bitmap, and writing a looping call tone into an AudioTrack.
 * Several cases finish method-channel or event-sink calls, and TimedLookup posts type 2 to report
 * a path. Any throwable escapes run() unwrapped through rethrow.
 */
package app.background;

import app.velrinia.mobile.MainActivity;
import registry.Registry;
import subscription.Subscriber;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.MapsKt;
import java.util.concurrent.CompletableFuture;
import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;
import kotlin.ranges.RangesKt;
import util.ErrorLogKt;
import kotlin.math.MathKt;
import work.Event;
import work.Handler2;
import work.Listener;
import work.Releasable;
import work.ShutdownExecutor;
import work.WorkerHolder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Runs one of several small tasks, selected by {@code type}, on the given two arguments. */
public final class TaskRunner implements Runnable {
  public final Object first;

  public final Object second;

  /**
   * Selects the switch case; values 0 to 11 have their own jobs, and any other value treats first
   * as a Handler2 and second as an Event.
   */
  public final int type;

  public TaskRunner(final int type, final Object first, final Object second) {
    this.type = type;
    this.first = first;
    this.second = second;
}

  @SuppressWarnings("unchecked")
  @Override
  public final void run() {
    try {
      switch (type) {
        case 11: {
          var listener = (Listener) first;
          final var receiver = (Registry) second;
          receiver.register(listener);
          return;
        }
        case 10: {
          var primary = (Releasable) first;
          var secondary = (Releasable) second;
          // primary is released unconditionally and must be non-null; only secondary may be null.
          primary.release();
          if (secondary != null) {
            secondary.release();
          }
          return;
        }
        case 9: {
          var worker = (WorkerHolder) first;
          final var receiver = (CompletableFuture) second;
          var holder = worker.holder;
          var store = holder.store;
          // Clearing the four collections and the count under store.lock keeps other holders of
          // that lock from seeing a half-emptied store.
          synchronized (store.lock) {
            store.entries.clear();
            store.tags.clear();
            store.names.clear();
            store.values.clear();
            store.count = 0;
          }

          holder.pool.reset();
          // The executor shutdown and thread quit happen only when a thread exists; the store and
          // pool are reset either way.
          if (worker.thread != null) {
            var executor = worker.executor;
            if (executor instanceof ShutdownExecutor) {
              var shutdownExecutor = (ShutdownExecutor) executor;
              synchronized (shutdownExecutor.lock) {
                if (!shutdownExecutor.pool.isShutdown()) {
                  shutdownExecutor.pool.shutdown();
                }
              }
            }

            worker.thread.quit();
          }
          // The CompletableFuture is completed with null only after every teardown step returned; an
          // earlier exception skips it and propagates out of run().
          receiver.complete(null);
          return;
        }
        case 8: {
          var subscriber = (Subscriber) first;
          final var receiver = (Registry) second;
          receiver.register(subscriber);
          return;
        }
        case 7: {
          var callbacks = (List<Function1>) first;
          var avatar = (Bitmap) second;
          // A throwing callback is logged and the remaining callbacks still receive the bitmap.
          for (Function1 callback : callbacks) {
            try {
              callback.invoke(avatar);
            } catch (Throwable t) {
              ErrorLogKt.record(t);
            }
          }
          return;
        }
        case 6: {
          var url = (String) first;
          var context = (Context) second;
          // A malformed url throws here, before the inner try, and escapes run() without any
          // delivery; a non-HTTP URL leaves http null, so deliver runs with a null avatar.
          URLConnection connection = new URL(url).openConnection();
          HttpURLConnection http;
          if (connection instanceof HttpURLConnection) {
            http = (HttpURLConnection) connection;
          } else {
            http = null;
          }

          Bitmap decoded = null;
          if (http != null) {
            try {
              // Redirects are not followed, so a 3xx answer fails the 200 check and leaves decoded
              // null; connect waits up to 3000 ms and each read up to 4000 ms.
              http.setInstanceFollowRedirects(false);
              http.setConnectTimeout(3000);
              http.setReadTimeout(4000);
              http.setRequestProperty("Accept", "image/avif,image/webp,image/png,image/jpeg");
              http.connect();
              if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String contentType = http.getContentType();
                String mimeType = (contentType == null ? "" : contentType).toLowerCase(Locale.ROOT);
                if (StringsKt.startsWith(mimeType, "image/", false)) {
                  long contentLength = http.getContentLengthLong();
                  // getContentLengthLong returns -1 when the length is unknown, which passes this
                  // check, so the loop below must still enforce the 4194304-byte limit.
                  if (contentLength <= 4194304L) {
                    // Pre-size the buffer only when the declared length is usable.
                    int capacity =
                        1L <= contentLength && contentLength < 4194305L ? (int) contentLength : 32768;
                    // For example, a declared length of 50000 gives a 50000-byte buffer, while -1
                    // or 0 falls back to 32768.
                    var output = new ByteArrayOutputStream(capacity);
                    InputStream inStream = http.getInputStream();
                    boolean complete = false;
                    try {
                      byte[] buffer = new byte[16384];
                      int downloadedBytes = 0;
                      while (true) {
                        int read = inStream.read(buffer);
                        if (read < 0) {
                          complete = true;
                          break;
                        }
                        // The total is checked before writing, so a 4194305-byte body breaks out
                        // with complete still false and is never decoded.
                        downloadedBytes += read;
                        // Give up on images larger than the limit.
                        if (downloadedBytes > 4194304) {
                          break;
                        }
                        output.write(buffer, 0, read);
                      }
                    } catch (Throwable t) {
                      CloseableKt.closeFinally(inStream, t);
                      throw t;
                    }
                    inStream.close();
                    if (complete) {
                      decoded = AvatarLoader.decodeSampled(output.toByteArray());
                    }
                  }
                }
              }
            } catch (Exception e) {
              // Any failure means no avatar.
            } finally {
              // disconnect runs on every path once a connection exists, including after swallowed
              // errors.
              http.disconnect();
            }
          }

          Bitmap avatar = null;
          if (decoded != null) {
            avatar = AvatarLoader.makeCircular(decoded);
          }

          // The circular avatar goes into the memory cache under the url, while the file written
          // below compresses decoded, not the makeCircular result.
          if (decoded != null && avatar != null) {
            AvatarLoader.avatarCache.put(url, avatar);
            // context is only needed when there is something to cache; a failed download never
            // touches it.
            Objects.requireNonNull(context);

            try {
              File directory = new File(context.getCacheDir(), "notification_avatars");
              directory.mkdirs();
              // The name is the url's sha256Hex plus .png, so repeated loads of one url target the
              // same file.
              File target = new File(directory, AvatarLoader.sha256Hex(url) + ".png");
              // Writing to a .tmp sibling first means target is only touched after the PNG has
              // been fully written and closed.
              File tempFile = new File(directory, target.getName() + ".tmp");
              FileOutputStream out = new FileOutputStream(tempFile);
              try {
                decoded.compress(Bitmap.CompressFormat.PNG, 90, out);
              } catch (Throwable t) {
                CloseableKt.closeFinally(out, t);
                throw t;
              }
              out.close();
              // Fall back to copying when the rename is not possible.
              if (!tempFile.renameTo(target)) {
                FilesKt.copyTo(tempFile, target, true, 8192);
                tempFile.delete();
              }
            } catch (Throwable t) {
              // Disk-cache failures are logged and do not stop delivery, since the memory cache
              // already holds the avatar.
              ErrorLogKt.record(t);
            }
          }

          // deliver runs for every outcome inside this try, with avatar null whenever download,
          // decode or makeCircular failed.
          AvatarLoader.deliver(url, avatar);
          return;
        }
        case 5: {
          var result = (MethodChannel.Result) first;
          Throwable error = (Throwable) second;
          String message = error.getMessage();
          // Uses a fixed message when the throwable carries none.
          result.error("image_optimization_failed", message == null ? "Cannot optimize image" : message, null);
          return;
        }
        case 4: {
          var result = (MethodChannel.Result) first;
          var file = (File) second;
          String absolutePath = file.getAbsolutePath();
          // Replies with the file's absolute path, not the path as given.
          result.success(MapsKt.mapOf(new Pair("path", absolutePath)));
          return;
        }
        case 3: {
          var track = (AudioTrack) first;
          var activity = (MainActivity) second;
          // Each block is 320 samples, 20 ms at 16000 samples per second; the pattern repeats
          // every 96000 samples with tone for the first 32000, so 2 s of tone then 4 s of silence.
          short[] buffer = new short[320];
          long sampleRate = 16000;
          long cyclePeriodSamples = 6L * sampleRate;
          long toneDurationSamples = sampleRate * 2L;
          Throwable failure = null;
          try {
            track.play();
            long sampleIndex = 0L;
            do {
              // Checked before each block: playback turned off or another track installed ends the
              // loop, as does a write, in blocking mode 0, that returns 0 or less.
              if (!activity.tonePlaying || activity.toneTrack != track) {
                break;
              }
              for (int i = 0; i < 320; i++) {
                short sample;
                // Example: sampleIndex 40000 gives 40000 % 96000 = 40000, past 32000, so silence.
                if (sampleIndex % cyclePeriodSamples < toneDurationSamples) {
                  // Each sine peaks at 1, so the sum stays within ±2 and the scaled value within
                  // about ±7864, well inside the clamp range.
                  double seconds = (double) sampleIndex / 16000;
                  // Sum of a 440 Hz and a 480 Hz sine at 12% of full scale.
                  sample = (short) RangesKt.coerceIn(
                      MathKt.roundToInt((Math.sin(2764.601535159018 * seconds)
                          + Math.sin(seconds * 3015.928947446201)) * 0.12 * 32767),
                      Short.MIN_VALUE,
                      Short.MAX_VALUE);
                } else {
                  sample = 0;
                }
                buffer[i] = sample;
                sampleIndex++;
              }
            } while (track.write(buffer, 0, 320, AudioTrack.WRITE_BLOCKING) > 0);
          } catch (IllegalStateException e) {
            // The track can no longer play; clean up below.
          } catch (Throwable t) {
            // Other throwables are held so the cleanup below still runs before they are rethrown.
            failure = t;
          }

          boolean owned;
          synchronized (activity.toneLock) {
            // Only the runner whose track is still current clears the tone state, stops and
            // releases the track, and calls onToneStopped; a replaced track skips all of this.
            if (activity.toneTrack == track) {
              activity.tonePlaying = false;
              activity.toneTrack = null;
              activity.toneJob = null;
              owned = true;
            } else {
              owned = false;
            }
          }

          if (owned) {
            try {
              track.stop();
            } catch (IllegalStateException e) {
              // Already stopped.
            }
            track.release();
            activity.onToneStopped();
          }

          if (failure != null) {
            throw failure;
          }
          return;
        }
        case 2: {
          var result = (MethodChannel.Result) first;
          var path = (String) second;
          // Type 2 sends the path string as given.
          result.success(MapsKt.mapOf(new Pair("path", path)));
          return;
        }
        case 1: {
          var result = (MethodChannel.Result) first;
          var list = (List) second;
          result.success(list);
          return;
        }
        case 0: {
          var sink = (MethodChannel.Result) first;
          Throwable error = (Exception) second;
          String message = error.getMessage();
          // Uses a fixed message when the exception carries none.
          sink.error("copy_failed", message == null ? "Cannot copy selected file" : message, null);
          return;
        }
        // Any unlisted type, including negatives, dispatches to the Handler2.
        default:
          ((Handler2) first).handle((Event) second);
          return;
      }
    } catch (Throwable t) {
      // Writing throw here lets the compiler see run() cannot fall through, while rethrow itself
      // throws t as is.
      throw rethrow(t);
    }
  }

  /** Rethrows any throwable without wrapping it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so checked exceptions leave run() unwrapped even though
    // it declares none.
    throw (T) thrown;
  }
}
