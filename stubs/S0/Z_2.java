// Stand-in for Media3's brightness, contrast and saturation shader program. It is a GL renderer and
// is not rebuilt: it only holds its parameters.
package S0;

import androidx.media3.effect.GlShaderProgram;

public final class Z_2 implements GlShaderProgram {
    public final boolean useHdr;
    public final float brightness;
    public final float contrast;
    public final float saturation;

    public Z_2(boolean useHdr, float brightness, float contrast, float saturation) {
        this.useHdr = useHdr;
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
    }
}
