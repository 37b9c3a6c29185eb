// Stand-in for Media3's SpeedProvider: getSpeed gives the speed at a time, getNextSpeedChangeTimeUs
// the time of the next speed change (C.TIME_UNSET when there is none).
package androidx.media3.common.audio;

public interface SpeedProvider {
    float getSpeed(long timeUs);

    long getNextSpeedChangeTimeUs(long timeUs);
}
