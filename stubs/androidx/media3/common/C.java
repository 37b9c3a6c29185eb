// Stand-in for Media3's C: the constants the effects compare against.
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int ENCODING_PCM_16BIT = 2;

    private C() {
    }
}
