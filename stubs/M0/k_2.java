// Stand-in for Media3's AudioProcessor.AudioFormat (short name as the app's files use it): the
// format an audio processor is configured with; c is the PCM encoding (2 = 16-bit).
package M0;

public final class k_2 {
    public final int c;

    public k_2(int encoding) {
        this.c = encoding;
    }
}
