// Stand-in for Media3's Size: a width and height in pixels.
package O0;

public final class A_2 {
    public final int width;
    public final int height;

    public A_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
