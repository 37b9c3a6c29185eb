/*
 * Calls lookupTimed with key, timestamp, id and flag, then posts the path to the UI thread as
 * TaskRunner type 2, which answers result with a map holding it under path; an Exception is posted
 * instead through ErrorResult with code 2.
 */
package app.background;

import app.velrinia.mobile.MainActivity;
import java.util.concurrent.Callable;
import results.ErrorResult;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;

/** Looks up a path off the UI thread and posts it, or the error, to the result. */
public final class TimedLookup implements Callable {
  public final MainActivity activity;

  public final String key;

  public final long timestamp;

  public final Long id;

  public final boolean flag;

  public final MethodChannel.Result result;

  public TimedLookup(
      final MainActivity activity,
      final String key,
      final long timestamp,
      final Long id,
      final boolean flag,
      final MethodChannel.Result result) {
    this.activity = activity;
    this.key = key;
    this.timestamp = timestamp;
    this.id = id;
    this.flag = flag;
    this.result = result;
  }

  @Override
  public final Object call() {
    MainActivity activity = this.activity;
    String key = this.key;
    long timestamp = this.timestamp;
    Long id = this.id;
    boolean flag = this.flag;
    MethodChannel.Result result = this.result;
    try {
      // id stays boxed, so a null id reaches lookupTimed as is.
      String path = activity.lookupTimed(key, timestamp, id, flag);
      activity.runOnUiThread(new TaskRunner(2, result, path));
    } catch (Exception e) {
      activity.runOnUiThread(
          new ErrorResult(
              result, e,
              2));
    }
    // Unit.INSTANCE is returned on both paths; the outcome travels only through the posted
    // task.
    return Unit.INSTANCE;
  }
}
