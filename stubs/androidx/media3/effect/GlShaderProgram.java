// Stand-in for Media3's GlShaderProgram: what a GL effect renders frames with. The renderer is not
// rebuilt here.
package androidx.media3.effect;

public interface GlShaderProgram {
}
