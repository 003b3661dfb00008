package unnamed;

/**
 * A point in screen or world pixels; also a dx, dy step.
 */
public class Point {
    public short x;
    public short y;

    public Point(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public boolean equals(Object obj) {
        return obj instanceof Point && ((Point) obj).x == x && ((Point) obj).y == y;
    }

    public int hashCode() {
        return (x << 16) | (y & 0xFFFF);
    }
}
