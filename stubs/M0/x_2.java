// Stand-in for Media3's SpeedProvider: n gives the speed at a time, s the time of the next speed
// change (Long.MIN_VALUE + 1, Media3's "unset", when there is none).
package M0;

public interface x_2 {
    float n(long timeUs);

    long s(long timeUs);
}
