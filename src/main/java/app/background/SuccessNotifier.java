/*
 * Delivers a stored value to a result callback when run. Every kind, including the 2 used by the
 * media page loader, calls success with the same value, so kind never changes the outcome.
 */
package app.background;

import io.flutter.plugin.common.MethodChannel;

public final class SuccessNotifier implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Object value;

    public SuccessNotifier(
        MethodChannel.Result result,
        Object value,
        int kind
    ) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 0:
                this.result.success(this.value);
                break;
            case 1:
                this.result.success(this.value);
                break;
            default:
                this.result.success(this.value);
                break;
        }
    }
}
