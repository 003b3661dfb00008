package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A closed polygon of Points (two points make a segment).
 */
public final class Polyline {
    private Vector points = new Vector();

    public Polyline() {
    }

    public Polyline(Polyline src) {
        for (int i = 0; i < src.size(); i++) {
            addPoint(src.get(i).x, src.get(i).y);
        }
    }

    /**
     * Reads short n, then n x (short x, short y).
     */
    public Polyline(DataInputStream in) throws IOException {
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            addPoint(in.readShort(), in.readShort());
        }
    }

    public final void addPoint(int x, int y) {
        points.addElement(new Point(x, y));
    }

    public final Point get(int i) {
        return (Point) points.elementAt(i);
    }

    public final int size() {
        return points.size();
    }

    /**
     * Even-odd rule: a point is inside when a ray from it crosses the edges an odd number of times.
     */
    public final boolean contains(int x, int y) {
        boolean inside = false;
        for (int i = 0, j = size() - 1; i < size(); j = i++) {
            Point a = get(i);
            Point b = get(j);
            if ((a.y > y) != (b.y > y) && x < a.x + (double) (b.x - a.x) * (y - a.y) / (b.y - a.y)) {
                inside = !inside;
            }
        }
        return inside;
    }
}
