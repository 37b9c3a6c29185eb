/*
 * Stores brightness, contrast and saturation, and on every call to a builds a fresh Z_2 effect
 * from them and the useHdr flag; the context is only null-checked.
 */
package app.background;

import S0.Q_2;
import S0.V_2;
import S0.Z_2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class AdjustmentEffectFactory implements Q_2 {
    public final float brightness;
    public final float contrast;
    public final float saturation;

    public AdjustmentEffectFactory(float brightness, float contrast, float saturation) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
    }

    @Override
    public final V_2 a(Context context, boolean useHdr) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new Z_2(useHdr, this.brightness, this.contrast, this.saturation);
    }
}
