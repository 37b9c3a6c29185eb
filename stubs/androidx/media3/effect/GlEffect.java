// Stand-in for Media3's GlEffect: a video effect that makes its shader program for a context.
package androidx.media3.effect;

import android.content.Context;

public interface GlEffect {
    GlShaderProgram toGlShaderProgram(Context context, boolean useHdr);
}
