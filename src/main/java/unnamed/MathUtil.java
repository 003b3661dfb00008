package unnamed;

import dare.mobile.CarController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Number, angle and polygon helpers, and the collision of a car with another object. Angles run
 * counterclockwise on screen (y points down): 0 = +x, 90 degrees = up.
 */
public final class MathUtil {
    public static int round(double value) {
        return (int) Math.floor(value + 0.5);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * Direction from (x1, y1) to (x2, y2) in radians, 0..2pi.
     */
    public static double angle(double x1, double y1, double x2, double y2) {
        double a = Math.atan2(y1 - y2, x2 - x1);
        return a < 0 ? a + 2 * Math.PI : a;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * a - b in degrees, in -180..180.
     */
    public static double angleDifference(double a, double b) {
        double d = (a - b) % 360;
        return d > 180 ? d - 360 : d <= -180 ? d + 360 : d;
    }

    /**
     * m:ss.cc
     */
    public static String formatTime(long ms) {
        long cs = ms / 10;
        return cs / 6000 + ":" + cs / 1000 % 6 + cs / 100 % 10 + "." + cs / 10 % 10 + cs % 10;
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Mirrors src into dst within a w x h frame.
     */
    public static void flip(Polyline dst, Polyline src, boolean flipX, boolean flipY, int w, int h) {
        for (int i = 0; i < src.size(); i++) {
            Point p = src.get(i);
            dst.get(i).x = (short) (flipX ? w - p.x : p.x);
            dst.get(i).y = (short) (flipY ? h - p.y : p.y);
        }
    }

    /**
     * Turns src counterclockwise on screen by radians around (ox, oy) into dst.
     */
    public static void rotate(Polyline dst, Polyline src, int ox, int oy, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        for (int i = 0; i < src.size(); i++) {
            int dx = src.get(i).x - ox;
            int dy = src.get(i).y - oy;
            dst.get(i).x = (short) round(ox + dx * cos + dy * sin);
            dst.get(i).y = (short) round(oy - dx * sin + dy * cos);
        }
    }

    /**
     * 1 when a is drawn after b (its base is lower on screen), -1 when before, 0 when level.
     */
    public static int compareDepth(WorldObject a, WorldObject b) {
        return sign(a.worldY + a.getSpriteHeight() - b.worldY - b.getSpriteHeight());
    }

    public static boolean overlaps(WorldObject a, WorldObject b) {
        return overlaps(a, 0, 0, b);
    }

    /**
     * Pushes the car out of other, unless other lets it through (other.canMove false): by the
     * nearest shift that leaves it clear of everything it can hit, else of other alone, so that no
     * gap holds it. Only its speed into other is taken away: a car scraping along a wall slides on.
     */
    public static void collide(WorldObject car, WorldObject other, Track track) {
        Point push = push(car, other, track.dynamicMap);
        if (push == null) {
            push = push(car, other, null);
        }
        if (push == null) {
            push = new Point(0, 0);
        }
        if (other.canMove(track.dynamicMap, car, push, new Point(car.worldX, car.worldY), new Point(other.worldX, other.worldY))) {
            double scale = Layout.getScale().doubleValue();
            car.setPosition(car.behavior.getPositionX() + push.x / scale, car.behavior.getPositionY() + push.y / scale);
            ((CarController) car.behavior).hit(push.x, -2 * push.y);
            Layout.bufferSprite(car);
        }
    }

    // the nearest shift, ring by ring up to 64 pixels and the four axis directions first in each ring,
    // that clears the car of other and, given a map, of every object there that the car can hit
    private static Point push(WorldObject car, WorldObject other, DynamicMap map) {
        for (int r = 1; r <= 64; r++) {
            for (int k = 0; k <= 2 * r; k++) {
                int i = (k + 1) / 2 * (k % 2 == 0 ? -1 : 1);
                int[][] shifts = { { r, i }, { -r, i }, { i, r }, { i, -r } };
                for (int s = 0; s < shifts.length; s++) {
                    int dx = shifts[s][0];
                    int dy = shifts[s][1];
                    if (!overlaps(car, dx, dy, other) && (map == null || !hits(car, dx, dy, map))) {
                        return new Point(dx, dy);
                    }
                }
            }
        }
        return null;
    }

    // whether the car shifted by (dx, dy) meets an object of the map that it collides with
    private static boolean hits(WorldObject car, int dx, int dy, DynamicMap map) {
        for (int i = 0; i < map.size(); i++) {
            WorldObject o = map.getObject(i);
            if (o != car && o.status >= -1 && o.status < 100 && overlaps(car, dx, dy, o)) {
                return true;
            }
        }
        return false;
    }

    // a shifted by (dx, dy) against b: sprite bounds first, then both polygons of each
    private static boolean overlaps(WorldObject a, int dx, int dy, WorldObject b) {
        int ax = a.worldX + dx;
        int ay = a.worldY + dy;
        if (ax > b.worldX + b.getOriginX() || b.worldX > ax + a.getOriginX()
                || ay > b.worldY + b.getOriginY() || b.worldY > ay + a.getOriginY()) {
            return false;
        }
        Polyline[] pa = { a.getSprite(), a.getAltSprite() };
        Polyline[] pb = { b.getSprite(), b.getAltSprite() };
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                if (intersects(pa[i], ax - b.worldX, ay - b.worldY, pb[j])) {
                    return true;
                }
            }
        }
        return false;
    }

    // p shifted by (ox, oy) against q: two edges crossing or touching (edges on one line only where they share a piece), or one inside the other
    private static boolean intersects(Polyline p, int ox, int oy, Polyline q) {
        int n = p.size();
        int m = q.size();
        if (n == 0 || m == 0) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            int ax = p.get(i).x + ox, ay = p.get(i).y + oy;
            int bx = p.get((i + 1) % n).x + ox, by = p.get((i + 1) % n).y + oy;
            for (int j = 0; j < m; j++) {
                Point c = q.get(j);
                Point d = q.get((j + 1) % m);
                if (side(ax, ay, bx, by, c.x, c.y) * side(ax, ay, bx, by, d.x, d.y) <= 0
                        && side(c.x, c.y, d.x, d.y, ax, ay) * side(c.x, c.y, d.x, d.y, bx, by) <= 0
                        && Math.min(ax, bx) <= Math.max(c.x, d.x) && Math.min(c.x, d.x) <= Math.max(ax, bx)
                        && Math.min(ay, by) <= Math.max(c.y, d.y) && Math.min(c.y, d.y) <= Math.max(ay, by)) {
                    return true;
                }
            }
        }
        return q.contains(p.get(0).x + ox, p.get(0).y + oy) || p.contains(q.get(0).x - ox, q.get(0).y - oy);
    }

    // which side of the line a-b the point p lies on
    private static int side(int ax, int ay, int bx, int by, int px, int py) {
        long c = (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
        return c > 0 ? 1 : c < 0 ? -1 : 0;
    }
}
