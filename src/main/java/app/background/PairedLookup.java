/*
 * Calls lookupPaired with key, value and extra, then posts a SuccessNotifier with code 0 carrying
 * the map, or an ErrorResult with code 1 carrying the Exception, to the UI thread so callback is
 * answered there.
 */
package app.background;

import app.velrinia.mobile.MainActivity;
import java.util.concurrent.Callable;
import results.ErrorResult;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;

import java.util.Map;

/** Looks up a map off the UI thread and posts it, or the error, to the callback. */
public final class PairedLookup implements Callable {
  public final MainActivity activity;

  public final String key;

  public final String value;

  public final String extra;

  public final MethodChannel.Result callback;

  public PairedLookup(
      final MainActivity activity,
      final String key,
      final String value,
      final String extra,
      final MethodChannel.Result callback) {
    this.activity = activity;
    this.key = key;
    this.value = value;
    this.extra = extra;
    this.callback = callback;
  }

  @Override
  public final Object call() {
    MainActivity activity = this.activity;
    String key = this.key;
    String value = this.value;
    String extra = this.extra;
    MethodChannel.Result callback = this.callback;
    try {
      Map map = activity.lookupPaired(key, value, extra);
      // The map is handed over as returned, with no null check, so a null from lookupPaired
      // reaches SuccessNotifier.
      activity.runOnUiThread(new SuccessNotifier(callback, map, 0));
    } catch (Exception e) {
      activity.runOnUiThread(
          new ErrorResult(
              callback, e,
              1));
    }
    // The return value carries nothing; the outcome reaches callers only through callback.
    return Unit.INSTANCE;
  }
}
