/*
 * Gives the sensor's active pixel array, the coordinate space of metering regions.
 */
package app.camera.capture;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;

public final class SensorRectProvider {
    public final CameraCharacteristics characteristics;

    public SensorRectProvider(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public Rect getActiveRect() {
        return characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }
}
