package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Race data written in the readers' own formats: a route graph, and a track (an empty tile map,
 * objects of four types) read back by Track, as RaceGame loads one.
 */
final class Fixture {
    // object types: a car (CarController, tag = its car line), a wall, a crate that explodes over 1 px/tick,
    // a car place ("car", swapped for the roster's car type)
    static final int CAR = 1, WALL = 2, CRATE = 3, PLACE = 4;
    // the track's route: node 0 (start and finish) and node 1, both fixed, away from the objects
    static final int[][] RING = { { 1000, 1000, 100, 1 }, { 2000, 1000, 100, 1 } };

    private static ByteArrayOutputStream bytes;

    private static DataOutputStream open() {
        return new DataOutputStream(bytes = new ByteArrayOutputStream());
    }

    private static ByteArrayInputStream read() {
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /** nodes {x, y, radius, fixed}, ribs {from, to} */
    static ResourceDescriptor route(int[][] nodes, int[][] ribs, int originX, int originY) throws IOException {
        DataOutputStream d = open();
        d.writeByte(1);
        route(d, nodes, ribs, originX, originY);
        return ResourceDescriptor.readDescriptors(read())[0];
    }

    private static void route(DataOutputStream d, int[][] nodes, int[][] ribs, int originX, int originY) throws IOException {
        d.writeUTF("track");
        d.writeUTF("map");
        d.writeByte(0);
        d.writeShort(nodes.length);
        for (int i = 0; i < nodes.length; i++) {
            d.writeShort(nodes[i][0]);
            d.writeShort(nodes[i][1]);
            d.writeShort(nodes[i][2]);
            d.writeBoolean(nodes[i][3] != 0);
        }
        d.writeShort(ribs.length);
        for (int i = 0; i < ribs.length; i++) {
            d.writeShort(ribs[i][0]);
            d.writeShort(ribs[i][1]);
        }
        d.writeShort(originX);
        d.writeShort(originY);
    }

    /**
     * A track with the RING route and the objects {type, x, y, status, subject}; the subjects are
     * registered first (subject k = subjects[k - 1]).
     */
    static Track track(int[][] objects, Subject... subjects) throws IOException {
        return track(objects, null, subjects);
    }

    /** As above; with carTypes, the subjects are the roster and each car place takes its subject's car type. */
    static Track track(int[][] objects, int[] carTypes, Subject... subjects) throws IOException {
        Subject.clearSubjects();
        for (int i = 0; i < subjects.length; i++) {
            Subject.register(subjects[i]);
        }
        Layout.reset();
        DynamicResource.clearAll(true);
        DataOutputStream d = open();
        d.writeShort(2);
        d.writeShort(1);
        d.writeUTF("cars");
        d.writeShort(2);
        d.writeUTF("obstacles");
        DynamicResourceType.load(read(), null);
        d = open();
        d.writeShort(4);
        type(d, CAR, 1, 20, 10, 1, 1, "T;100;100;100;100;1000;5.0;I4;100;1000;1000;100;100");
        type(d, WALL, 2, 20, 60, 1, 0, "");
        type(d, CRATE, 2, 10, 10, 2, 2, "1");
        type(d, PLACE, 1, 20, 10, 1, 0, "");
        DynamicResource.loadResources(read(), null);
        d = open();
        d.writeInt(0);
        d.writeByte(1);
        route(d, RING, new int[][] { { 0, 1 }, { 1, 0 } }, 0, 0);
        d.writeShort(0); // tile map 0 x 0
        d.writeShort(objects.length);
        for (int i = 0; i < objects.length; i++) {
            int[] o = objects[i];
            d.writeShort(o[0]);
            d.writeInt(o[1]);
            d.writeInt(o[2]);
            d.writeByte(o[3]);
            d.writeByte(o[4]);
            d.writeInt(0);
            d.writeUTF("");
            d.writeUTF(""); // label: the type's tag
            d.writeShort(-1); // on every track
            d.writeShort(0); // angle
        }
        return new Track(read(), null, false, false, carTypes, null, subjects, new int[subjects.length], 0, true);
    }

    // one DynamicResource record: both polygons the w x h frame, origin its centre
    private static void type(DataOutputStream out, int id, int resClass, int w, int h, int frames, int controller, String tag) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(id);
        d.writeShort(resClass);
        d.writeUTF(id == PLACE ? "car" : "type" + id);
        d.writeShort(w);
        d.writeShort(h);
        d.writeByte(frames);
        d.writeByte(0);
        d.writeShort(0);
        for (int k = 0; k < 2; k++) {
            d.writeShort(4);
            int[] xy = { 0, 0, w, 0, w, h, 0, h };
            for (int i = 0; i < xy.length; i++) {
                d.writeShort(xy[i]);
            }
        }
        d.writeShort(0);
        d.writeShort(controller);
        d.writeShort(0);
        d.writeShort(0);
        d.writeInt(0);
        d.writeUTF("");
        d.writeUTF(tag);
        out.writeByte(1);
        out.writeShort(b.size());
        out.write(b.toByteArray());
    }

    /** An object whose constructor is not run (RaceGame's loads a whole race and draws). */
    static Object allocate(Class c) throws Exception {
        Object unsafe = field(Class.forName("sun.misc.Unsafe"), "theUnsafe").get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c);
    }

    /** A race screen as RaceTimer's listener. */
    static RaceGame race() throws Exception {
        return (RaceGame) allocate(RaceGame.class);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }
}
