import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the race resources (tile and object tables, maps, track list, career list, cars config and their
 * placeholder images) into src/main/resources. Run from /work/main: java tools/MakeRaceResources.java
 * Units: /pkgs/config gives 64x32 tiles at scale 1, so map coordinates are pixels. A map is NI x NJ cells of
 * 64x32 px; cell (i, j) is the odd-row tile (i, 2j+1) and its centre is (64i+32, 32j+16).
 */
public class MakeRaceResources {
    static final String OUT = "src/main/resources";
    static final int TW = 64, TH = 32, NI = 20, NJ = 32;
    // node radii in ground units (y counts double); a corner node's ellipse covers the corner's 3x3 cells and the inside of the turn
    static final int CAR = 36, CAR_L = 30, CAR_W = 14, FRAMES = 32, NODE_R = 112, CORNER_R = 160;
    // dynamic resource ids
    static final int CAR_SLOT = 1, WALL = 20, ROCK = 21, CRATE = 22, START = 30;
    static final int[] CAR_IDS = {10, 11, 12};
    static final Color[] CAR_COLORS = {new Color(0xD03030), new Color(0x3050D0), new Color(0xE0C020)};
    static final String[] CAR_LINES = {
        "Hatch;40;45;40;50;950;11.5;I4;90;1000;1000;70;65",
        "Coupe;60;65;55;60;1150;8.0;V6;180;3500;3500;75;70",
        "Rally GT;80;85;75;75;1250;5.5;V8;320;9000;9000;85;80"};
    static final String[] TRACK_NAMES = {"Square ring", "Dogleg"}, MAP_FILES = {"map1", "map2"};
    // lap centre lines in cells, clockwise on screen; the first vertex is node 0 (start and finish)
    static final int[][][] PATHS = {
        {{6, 2}, {17, 2}, {17, 29}, {2, 29}, {2, 2}},
        {{6, 2}, {17, 2}, {17, 14}, {10, 14}, {10, 29}, {2, 29}, {2, 2}}};
    // {type, cell i, cell j}, on the road's edge lanes
    static final int[][][] OBSTACLES = {
        {{ROCK, 18, 10}, {ROCK, 1, 18}, {CRATE, 16, 20}},
        {{ROCK, 18, 8}, {ROCK, 3, 12}, {CRATE, 11, 22}}};

    interface Body { void write(DataOutputStream d) throws IOException; }

    static byte[] bytes(Body b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        b.write(d);
        d.flush();
        return bo.toByteArray();
    }

    static void file(String path, Body b) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(bytes(b));
        }
    }

    /** One-entry .gpf: 'G','P','F', count, (w, h, depth 32, offset 0, length), PNG. */
    static void gpf(String path, BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        file(path, d -> {
            d.writeBytes("GPF");
            d.writeByte(1);
            d.writeShort(img.getWidth());
            d.writeShort(img.getHeight());
            d.writeByte(32);
            d.writeInt(0);
            d.writeInt(png.size());
            png.writeTo(d);
        });
    }

    static BufferedImage rect(int w, int h, int fill, int border) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(border));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(fill));
        g.fillRect(2, 2, w - 4, h - 4);
        return img;
    }

    static BufferedImage tile(int fill, int line) {
        BufferedImage img = new BufferedImage(TW, TH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Polygon p = new Polygon(new int[] {0, TW / 2, TW, TW / 2}, new int[] {TH / 2, 0, TH / 2, TH}, 4);
        g.setColor(new Color(fill));
        g.fillPolygon(p);
        g.setColor(new Color(line));
        g.drawPolygon(p);
        return img;
    }

    /**
     * Frame i is the car turned 360*i/FRAMES degrees counterclockwise on screen from facing +x, around the frame
     * centre: the plain turn MathUtil.rotate gives the frame's polygon, and the car's angle picks the frame.
     */
    static BufferedImage carFrames(Color c) {
        BufferedImage img = new BufferedImage(CAR * FRAMES, CAR, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < FRAMES; i++) {
            Graphics2D g = img.createGraphics();
            g.clipRect(i * CAR, 0, CAR, CAR);
            g.translate(i * CAR + CAR / 2.0, CAR / 2.0);
            g.rotate(-2 * Math.PI * i / FRAMES);
            g.setColor(c);
            g.fillRect(-CAR_L / 2, -CAR_W / 2, CAR_L, CAR_W);
            g.setColor(c.darker().darker());
            g.fillRect(CAR_L / 2 - 8, -CAR_W / 2, 8, CAR_W);
            g.dispose();
        }
        return img;
    }

    static void poly(DataOutputStream d, int x0, int y0, int x1, int y1) throws IOException {
        d.writeShort(4);
        int[] xs = {x0, x1, x1, x0}, ys = {y0, y0, y1, y1};
        for (int k = 0; k < 4; k++) {
            d.writeShort(xs[k]);
            d.writeShort(ys[k]);
        }
    }

    /** A dyn_res entry; the area (both polygons) is the solid rectangle, in frame pixels from the frame's top-left. */
    static void dynRes(DataOutputStream out, int id, int cls, String name, int w, int h, int frames, int group,
            int controller, String tag, int x0, int y0, int x1, int y1) throws IOException {
        byte[] data = bytes(d -> {
            d.writeShort(id);
            d.writeShort(cls);
            d.writeUTF(name);
            d.writeShort(w);
            d.writeShort(h);
            d.writeByte(frames);
            d.writeByte(0); // subtype: no animation
            d.writeShort(0);
            poly(d, x0, y0, x1, y1);
            poly(d, x0, y0, x1, y1);
            d.writeShort(group);
            d.writeShort(controller);
            d.writeShort(0); // origin 0 = frame centre
            d.writeShort(0);
            d.writeInt(0);
            d.writeUTF("");
            d.writeUTF(tag);
        });
        out.writeByte(1);
        out.writeShort(data.length);
        out.write(data);
    }

    static void statRes(DataOutputStream out, int id, int cls) throws IOException {
        byte[] data = bytes(d -> {
            d.writeShort(id);
            d.writeShort(cls);
            d.writeUTF("");
            d.writeShort(0);
            d.writeShort(0);
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(10);
            d.writeByte(0);
            d.writeInt(0); // drawX: the whole class image is the tile
        });
        out.writeByte(1);
        out.writeByte(data.length);
        out.write(data);
    }

    static void classes(String path, String... names) throws IOException {
        file(path, d -> {
            d.writeShort(names.length);
            for (int i = 0; i < names.length; i++) {
                d.writeShort(i + 1);
                d.writeUTF(names[i]);
            }
        });
    }

    /** Node cells along the lap: every vertex and at most 4 cells apart. */
    static List<int[]> nodes(int[][] path) {
        List<int[]> list = new ArrayList<>();
        for (int k = 0; k < path.length; k++) {
            int[] a = path[k], b = path[(k + 1) % path.length];
            int len = Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]), parts = (len + 3) / 4;
            for (int p = 0; p < parts; p++) {
                list.add(new int[] {a[0] + (b[0] - a[0]) * p / parts, a[1] + (b[1] - a[1]) * p / parts});
            }
        }
        return list;
    }

    /** NodeGraph stream: nodes (x, y, r, fixed), ribs i -> i+1 closing the lap, start and finish node 0. */
    static void graph(DataOutputStream d, int[][] path) throws IOException {
        List<int[]> n = nodes(path);
        d.writeShort(n.size());
        for (int[] c : n) {
            d.writeShort(c[0] * TW + TW / 2);
            d.writeShort(c[1] * TH + TH / 2);
            boolean corner = false;
            for (int k = 1; k < path.length; k++) {
                corner |= path[k][0] == c[0] && path[k][1] == c[1];
            }
            d.writeShort(corner ? CORNER_R : NODE_R);
            d.writeBoolean(true);
        }
        d.writeShort(n.size());
        for (int i = 0; i < n.size(); i++) {
            d.writeShort(i);
            d.writeShort((i + 1) % n.size());
        }
        d.writeShort(0);
        d.writeShort(0);
    }

    static void descriptors(DataOutputStream d) throws IOException {
        d.writeByte(PATHS.length);
        for (int t = 0; t < PATHS.length; t++) {
            d.writeUTF(TRACK_NAMES[t]);
            d.writeUTF(MAP_FILES[t]);
            d.writeByte(t);
            graph(d, PATHS[t]);
        }
    }

    /** Road cells: the centre line and its 8 neighbours, so the road is 3 cells wide. */
    static boolean[][] road(int[][] path) {
        boolean[][] r = new boolean[NI][NJ];
        for (int k = 0; k < path.length; k++) {
            int[] a = path[k], b = path[(k + 1) % path.length];
            for (int x = Math.min(a[0], b[0]); x <= Math.max(a[0], b[0]); x++) {
                for (int y = Math.min(a[1], b[1]); y <= Math.max(a[1], b[1]); y++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            r[x + dx][y + dy] = true;
                        }
                    }
                }
            }
        }
        return r;
    }

    static boolean at(boolean[][] r, int i, int j) {
        return i >= 0 && j >= 0 && i < NI && j < NJ && r[i][j];
    }

    static void object(DataOutputStream d, int type, int x, int y, int status, int subject) throws IOException {
        d.writeShort(type);
        d.writeInt(x);
        d.writeInt(y);
        d.writeByte(status);
        d.writeByte(subject); // low 4 bits: subject; bits 5..7: mirror, flip, special
        d.writeInt(0);
        d.writeUTF("");
        d.writeUTF(""); // label: empty takes the type's tag
        d.writeShort(-1); // slot mask: on every track config
        d.writeShort(0); // angle: cars face +x, along the first straight
    }

    static void map(int t) throws IOException {
        boolean[][] r = road(PATHS[t]);
        file("/pkgs/maps/" + MAP_FILES[t], d -> {
            d.writeInt(0);
            descriptors(d);
            d.writeByte(NI + 1);
            d.writeByte(2 * NJ + 1);
            for (int c = 0; c <= NI; c++) {
                for (int row = 0; row <= 2 * NJ; row++) {
                    int j = row / 2;
                    // an even-row tile sits on a cell corner: road when it touches a road cell (walls cover the rest)
                    boolean rally = row % 2 == 1 ? at(r, c, j)
                        : at(r, c - 1, j - 1) || at(r, c, j - 1) || at(r, c - 1, j) || at(r, c, j);
                    d.writeByte(1);
                    d.writeByte(0);
                    d.writeShort(rally ? 1 : 2);
                }
            }
            List<int[]> walls = new ArrayList<>();
            for (int i = 0; i < NI; i++) {
                for (int j = 0; j < NJ; j++) {
                    boolean edge = false;
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            edge |= at(r, i + dx, j + dy);
                        }
                    }
                    if (edge && !r[i][j]) {
                        walls.add(new int[] {i, j});
                    }
                }
            }
            int[][] obstacles = OBSTACLES[t];
            d.writeShort(1 + 2 + walls.size() + obstacles.length); // sorted by status: -2, -1, 0
            int nx = PATHS[t][0][0] * TW + TW / 2, ny = PATHS[t][0][1] * TH + TH / 2;
            object(d, START, nx - 8, ny - 48, -2, 0);
            object(d, CAR_SLOT, nx - 144 - CAR / 2, ny - 16 - CAR / 2, -1, 1);
            object(d, CAR_SLOT, nx - 208 - CAR / 2, ny + 16 - CAR / 2, -1, 2);
            for (int[] w : walls) {
                object(d, WALL, w[0] * TW, w[1] * TH, 0, 0);
            }
            for (int[] o : obstacles) {
                object(d, o[0], o[1] * TW + TW / 2 - 12, o[2] * TH + TH / 2 - 8, 0, 0);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        classes("/pkgs/res/stat_res_classes", "rally", "grass");
        file("/pkgs/res/stat_res", d -> {
            d.writeShort(2);
            statRes(d, 1, 1);
            statRes(d, 2, 2);
        });
        gpf("/pkgs/imgs/rally.gpf", tile(0x8A8A86, 0x7C7C78));
        gpf("/pkgs/imgs/grass.gpf", tile(0x3C8C3C, 0x347C34));

        classes("/pkgs/res/dyn_res_classes", "cars", "obstacles", "decorations");
        int c0 = (CAR - CAR_L) / 2, c1 = (CAR - CAR_W) / 2;
        file("/pkgs/res/dyn_res", d -> {
            d.writeShort(5 + CAR_IDS.length);
            // the map's car place, swapped for the chosen car type; a car type's tag is its car line (parseArgs)
            dynRes(d, CAR_SLOT, 1, "car", CAR, CAR, FRAMES, 1, 0, "", c0, c1, c0 + CAR_L, c1 + CAR_W);
            for (int i = 0; i < CAR_IDS.length; i++) {
                dynRes(d, CAR_IDS[i], 1, "car" + i, CAR, CAR, FRAMES, 1, 1, CAR_LINES[i], c0, c1, c0 + CAR_L, c1 + CAR_W);
            }
            dynRes(d, WALL, 2, "wall", TW, TH, 1, 0, 0, "", 0, 0, TW, TH);
            dynRes(d, ROCK, 2, "rock", 24, 16, 1, 0, 0, "", 0, 0, 24, 16);
            // crashable: frame 0 whole, frame 1 (the last) exploded; the tag is the car speed (px/tick) it breaks above
            dynRes(d, CRATE, 2, "crate", 24, 16, 2, 0, 2, "1", 0, 0, 24, 16);
            dynRes(d, START, 3, "start", 16, 96, 1, 0, 0, "", 0, 0, 16, 96);
        });
        gpf("/pkgs/imgs/car.gpf", carFrames(Color.GRAY));
        for (int i = 0; i < CAR_IDS.length; i++) {
            gpf("/pkgs/imgs/car" + i + ".gpf", carFrames(CAR_COLORS[i]));
        }
        gpf("/pkgs/imgs/wall.gpf", rect(TW, TH, 0xA8A8A8, 0x606060));
        gpf("/pkgs/imgs/rock.gpf", rect(24, 16, 0x6B5A4A, 0x4A3C30));
        BufferedImage crate = new BufferedImage(48, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = crate.createGraphics();
        g.drawImage(rect(24, 16, 0xC08040, 0x805020), 0, 0, null);
        g.setColor(new Color(0x805020));
        for (int[] p : new int[][] {{25, 1}, {33, 4}, {42, 2}, {28, 10}, {38, 11}, {44, 8}}) {
            g.fillRect(p[0], p[1], 4, 4);
        }
        gpf("/pkgs/imgs/crate.gpf", crate);
        BufferedImage start = new BufferedImage(16, 96, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 96; y++) {
                start.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? 0xFFFFFFFF : 0xFF000000);
            }
        }
        gpf("/pkgs/imgs/start.gpf", start);

        for (int t = 0; t < PATHS.length; t++) {
            map(t);
        }
        file("/pkgs/maps/tracks", MakeRaceResources::descriptors);

        // career: opponent name, car type, image, frame size, variant, tint, track, prize, bet, laps, kind, time limit
        Object[][] races = {
            {"Rookie", CAR_IDS[0], "car0", 0, 1500, 2, 0, 0},
            {"Veteran", CAR_IDS[1], "car1", 1, 3000, 3, 0, 0},
            {"", CAR_IDS[0], "car0", 0, 2000, 2, 1, 150}};
        file("/pkgs/maps/career", d -> {
            d.writeShort(races.length);
            for (Object[] e : races) {
                d.writeUTF((String) e[0]);
                d.writeByte(0);
                d.writeInt((Integer) e[1]); // opponentCar: opponent car type (dyn_res id)
                d.writeUTF((String) e[2]); // opponentImage: /pkgs/imgs/<opponentImage>.gpf, the opponent's frame strip
                d.writeShort(CAR); // frameWidth: one frame
                d.writeShort(CAR);
                d.writeInt(0); // opponentVariant
                d.writeByte(0); // opponentTint
                d.writeByte(0);
                d.writeByte((Integer) e[3]); // track: track index
                d.writeInt((Integer) e[4]); // prize
                d.writeInt(0); // bet
                d.writeByte((Integer) e[5]); // laps
                d.writeByte((Integer) e[6]); // kind: 0 race, 1 time trial
                d.writeShort((Integer) e[7]); // time limit in seconds, 0 = race against the opponent
            }
        });

        file("/pkgs/imgs/cars/config", d -> {
            d.writeInt(CAR_IDS.length);
            for (int i = 0; i < CAR_IDS.length; i++) {
                d.writeInt(CAR_IDS[i]);
                d.writeShort(240);
                d.writeShort(130);
                d.writeShort(50); // top offset + bottom offset + 4 = priceY
                d.writeShort(120);
                d.writeUTF(CAR_LINES[i]);
                d.writeInt(0);
            }
            d.writeByte(0);
        });
        for (int i = 0; i < CAR_IDS.length; i++) {
            BufferedImage img = new BufferedImage(240, 130, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gg = img.createGraphics();
            gg.setColor(CAR_COLORS[i]);
            gg.fillRect(40, 60, 160, 56);
            gg.setColor(CAR_COLORS[i].darker().darker());
            gg.fillRect(168, 60, 32, 56);
            gpf("/pkgs/imgs/cars/" + i + ".gpf", img);
        }
    }
}
