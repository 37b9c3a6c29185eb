/*
 * Calls the activity's lookupCached with limit and key on whatever thread runs call(), then posts
 * the map in a SuccessNotifier with code 1, or the Exception in an ErrorResult with code 3, to the
 * UI thread.
 */
package app.background;

import app.velrinia.mobile.MainActivity;
import java.util.concurrent.Callable;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import results.ErrorResult;

import java.util.Map;

/** Looks up a map off the UI thread and posts it, or the error, to the result. */
public final class CachedLookup implements Callable {
  public final MainActivity activity;

  public final String key;

  public final int limit;

  public final MethodChannel.Result result;

  public CachedLookup(
      final MainActivity activity, final String key, final int limit, final MethodChannel.Result result) {
    this.activity = activity;
    this.key = key;
    this.limit = limit;
    this.result = result;
  }

  @Override
  public final Object call() {
    MainActivity activity = this.activity;
    String key = this.key;
    int limit = this.limit;
    MethodChannel.Result result = this.result;
    try {
      Map map = activity.lookupCached(limit, key);
      activity.runOnUiThread(new SuccessNotifier(result, map, 1));
    } catch (Exception e) {
      // Only Exception is caught, so an Error from the lookup escapes call() and nothing is posted
      // to result.
      activity.runOnUiThread(
          new ErrorResult(
              result, e,
              3));
    }
    return Unit.INSTANCE;
  }
}
