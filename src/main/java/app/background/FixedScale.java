/*
 * Reports the same scale at every time: n ignores its argument, and s returns one fixed constant.
 */
package app.background;

public final class FixedScale implements M0.x_2 {
    public final float scale;

    public FixedScale(float scale) {
        this.scale = scale;
    }

    @Override public final float n(long timeMs) {
        return scale;
    }

    @Override public final long s(long timeMs) {
        return -9223372036854775807L;
    }
}
