// Stand-in for Media3's BaseAudioProcessor: the buffer handling of an audio processor. The host
// checks the input format with i, hands input to e, and takes what e wrote with getOutput.
package M0;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class o_2 {
    private static final ByteBuffer EMPTY = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());
    private ByteBuffer buffer = EMPTY;
    private ByteBuffer outputBuffer = EMPTY;

    public abstract k_2 i(k_2 inputAudioFormat) throws m_2;

    public abstract void e(ByteBuffer inputBuffer);

    /** Returns a cleared output buffer of at least size bytes, which getOutput hands on next. */
    protected final ByteBuffer m(int size) {
        if (buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        } else {
            buffer.clear();
        }
        outputBuffer = buffer;
        return buffer;
    }

    public final ByteBuffer getOutput() {
        ByteBuffer output = outputBuffer;
        outputBuffer = EMPTY;
        return output;
    }
}
