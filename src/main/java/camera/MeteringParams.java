/*
 * A focus-and-metering request: normalized points (0 to 1 across the preview) for AF, AE and AWB,
 * and the delay in ms after which the regions are cancelled again (0 or less: never).
 */
package camera;

import android.graphics.PointF;

import java.util.List;

public final class MeteringParams {
    public final List<PointF> afPoints;
    public final List<PointF> aePoints;
    public final List<PointF> awbPoints;
    public final long delay;

    public MeteringParams(List<PointF> afPoints, List<PointF> aePoints, List<PointF> awbPoints, long delay) {
        this.afPoints = afPoints;
        this.aePoints = aePoints;
        this.awbPoints = awbPoints;
        this.delay = delay;
    }
}
