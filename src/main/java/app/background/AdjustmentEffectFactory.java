/*
 * Stores brightness, contrast and saturation, and on every call to toGlShaderProgram builds a
 * fresh Z_2 effect from them and the useHdr flag; the context is only null-checked.
 */
package app.background;

import S0.Z_2;

import android.content.Context;

import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import kotlin.jvm.internal.Intrinsics;

public final class AdjustmentEffectFactory implements GlEffect {
    public final float brightness;
    public final float contrast;
    public final float saturation;

    public AdjustmentEffectFactory(float brightness, float contrast, float saturation) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
    }

    @Override
    public final GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new Z_2(useHdr, this.brightness, this.contrast, this.saturation);
    }
}
