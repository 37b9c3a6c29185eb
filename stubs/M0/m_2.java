// Stand-in for Media3's AudioProcessor.UnhandledAudioFormatException: thrown when a processor
// cannot take the input format.
package M0;

public final class m_2 extends Exception {
    public m_2(k_2 inputAudioFormat) {
        super("Unhandled input format: encoding " + inputAudioFormat.c);
    }
}
