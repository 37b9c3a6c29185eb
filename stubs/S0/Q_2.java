// Stand-in for Media3's GlEffect: a video effect that makes its shader program for a context.
package S0;

import android.content.Context;

public interface Q_2 {
    V_2 a(Context context, boolean useHdr);
}
