/*
 * Reports the same speed at every time: getSpeed ignores its argument, and getNextSpeedChangeTimeUs
 * reports no change.
 */
package app.background;

import androidx.media3.common.C;
import androidx.media3.common.audio.SpeedProvider;

public final class FixedScale implements SpeedProvider {
    public final float scale;

    public FixedScale(float scale) {
        this.scale = scale;
    }

    @Override public final float getSpeed(long timeUs) {
        return scale;
    }

    @Override public final long getNextSpeedChangeTimeUs(long timeUs) {
        return C.TIME_UNSET;
    }
}
