/*
 * Computes an output size and a 3×3 transform for a frame of the given width and height, using
 * optional numeric settings in transformParams. configure must run before getMatrix is useful:
 * configure stores the matrix that getMatrix returns, and until then getMatrix gives an identity
 * Matrix. readParam supplies each setting and falls back to a default when the map, the key or a
 * usable number is missing.
 */
package app.background;

import android.graphics.Matrix;

import androidx.media3.common.util.Size;
import androidx.media3.effect.MatrixTransformation;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class VideoTransformProvider implements MatrixTransformation {
    public final Map<String, ?> transformParams;
    public Matrix matrix = new Matrix();

    @Override
    public final Matrix getMatrix(long presentationTimeUs) {
        return this.matrix;
    }

    public VideoTransformProvider(Map<String, ?> transformParams) {
        this.transformParams = transformParams;
    }

    @Override
    public final Size configure(int width, int height) {
        // Aspect defaults to the input's own width/height and is clamped to 0.1–10. An odd number
        // of quarter turns swaps the base sides, and the fitted size is the largest box of that
        // aspect inside them. 1920×1080 with aspect 1 fits to 1080×1080; with no aspect set it
        // stays 1920×1080.
        double aspectRatio = readParam("aspectRatio", (double) width / height);
        double aspect = RangesKt.coerceIn(aspectRatio, 0.1d, 10.0d);
        double quarterTurns = MathKt.roundToInt(readParam("rotationDegrees", 0.0d) / 90.0d);
        // An explicit rotationQuarterTurns overrides the count derived from rotationDegrees / 90,
        // while rotationDegrees alone still drives the rotation angle below.
        int quarterTurnsInt = MathKt.roundToInt(readParam("rotationQuarterTurns", quarterTurns));
        boolean rotated = quarterTurnsInt % 2 != 0;
        double baseWidth = rotated ? height : width;
        double baseHeight = rotated ? width : height;
        double fittedWidth = Math.min(baseWidth, baseHeight * aspect);
        double fittedHeight = Math.min(baseHeight, baseWidth / aspect);
        // Crop edges are fractions of the fitted size. Right and bottom are kept at least 0.01
        // past left and top, so the crop window never collapses.
        double cropLeft = RangesKt.coerceIn(readParam("cropLeft", 0.0d), 0.0d, 0.99d);
        double cropTop = RangesKt.coerceIn(readParam("cropTop", 0.0d), 0.0d, 0.99d);
        double cropRight = RangesKt.coerceIn(readParam("cropRight", 1.0d), 0.01d + cropLeft, 1.0d);
        double cropBottom = RangesKt.coerceIn(readParam("cropBottom", 1.0d), 0.01d + cropTop, 1.0d);
        // output sides are kept even
        int outputWidth = Math.max(2, MathKt.roundToInt(((cropRight - cropLeft) * fittedWidth) / 2) * 2);
        int outputHeight = Math.max(2, MathKt.roundToInt(((cropBottom - cropTop) * fittedHeight) / 2) * 2);
        // Zoom, clamped to 1–8, scales both axes, and a flip negates one axis; the perspective
        // inputs are clamped to ±1 and scaled to ±0.18.
        double zoom = RangesKt.coerceIn(readParam("zoom", 1.0d), 1.0d, 8.0d);
        Map<String, ?> map = this.transformParams;
        double flipX = zoom * ((map != null ? Intrinsics.areEqual(map.get("flipX"), Boolean.TRUE) : false) ? -1.0d : 1.0d);
        double flipY = zoom * ((map != null ? Intrinsics.areEqual(map.get("flipY"), Boolean.TRUE) : false) ? -1.0d : 1.0d);
        double perspectiveX = RangesKt.coerceIn(readParam("perspectiveX", 0.0d), -1.0d, 1.0d) * 0.18d;
        double perspectiveY = RangesKt.coerceIn(readParam("perspectiveY", 0.0d), -1.0d, 1.0d) * 0.18d;
        double rotationRadians = Math.toRadians(readParam("rotationDegrees", 0.0d));
        double cosValue = Math.cos(rotationRadians);
        double sinValue = Math.sin(rotationRadians);
        // Offsets move up to 30% of the fitted size, with Y's sign inverted. Both translations
        // also include a crop-window term that is zero for the default full crop.
        double offsetX = RangesKt.coerceIn(readParam("offsetX", 0.0d), -1.0d, 1.0d) * fittedWidth * 0.3d;
        double offsetY = ((-RangesKt.coerceIn(readParam("offsetY", 0.0d), -1.0d, 1.0d)) * fittedHeight * 0.3d) - (((1.0d - cropTop) - cropBottom) * fittedHeight / 2.0d);
        double translateX = offsetX - ((((cropLeft + cropRight) - 1.0d) * fittedWidth) / 2.0d);
        Matrix transform = new Matrix();
        float[] matrixValues = new float[9];
        // Linear terms are scaled by input size over output size, and translations by 2 over
        // output size; the bottom row stays 0, 0, 1.
        matrixValues[0] = (float) (((cosValue - (sinValue * perspectiveY)) * flipX * width) / outputWidth);
        matrixValues[1] = (float) (((-(cosValue * perspectiveX)) + sinValue) * flipY * height / outputWidth);
        matrixValues[2] = (float) ((2 * translateX) / outputWidth);
        matrixValues[3] = (float) (((-sinValue) - (perspectiveY * cosValue)) * flipX * width / outputHeight);
        matrixValues[4] = (float) (((sinValue * perspectiveX) + cosValue) * flipY * height / outputHeight);
        matrixValues[5] = (float) ((2 * offsetY) / outputHeight);
        matrixValues[6] = 0.0f;
        matrixValues[7] = 0.0f;
        matrixValues[8] = 1.0f;
        transform.setValues(matrixValues);
        this.matrix = transform;
        return new Size(outputWidth, outputHeight);
    }

    public final double readParam(String key, double fallback) {
        Object value;
        Number number;
        Map<String, ?> map = this.transformParams;
        if (map == null) {
            value = null;
        } else {
            value = map.get(key);
        }
        if (value instanceof Number) {
            number = (Number) value;
        } else {
            number = null;
        }
        Double d = null;
        if (number != null) {
            double it = number.doubleValue();
            // NaN and infinite values fall back to the default
            if (Math.abs(it) <= Double.MAX_VALUE) {
                d = Double.valueOf(it);
            } else {
                d = null;
            }
        }
        return d == null ? fallback : d.doubleValue();
    }
}
