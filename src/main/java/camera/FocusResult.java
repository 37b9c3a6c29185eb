/*
 * The outcome of a focus-and-metering request: whether AF ended focused.
 */
package camera;

public final class FocusResult {
    public final boolean focused;

    public FocusResult(boolean focused) {
        this.focused = focused;
    }
}
