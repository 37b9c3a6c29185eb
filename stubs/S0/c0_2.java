// Stand-in for Media3's MatrixTransformation: g is given the input frame size and returns the
// output size; c then gives the 3x3 matrix that maps the frame.
package S0;

import android.graphics.Matrix;

public interface c0_2 {
    O0.A_2 g(int width, int height);

    Matrix c();
}
