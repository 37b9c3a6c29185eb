// Stand-in for Media3's MatrixTransformation: configure is given the input frame size and returns
// the output size; getMatrix then gives the 3x3 matrix that maps the frame at a time.
package androidx.media3.effect;

import android.graphics.Matrix;

import androidx.media3.common.util.Size;

public interface MatrixTransformation {
    Size configure(int inputWidth, int inputHeight);

    Matrix getMatrix(long presentationTimeUs);
}
