package unnamed.jobs;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game in MicroEmulator in this JVM, started as ./run.sh starts it (the rally device, the default
 * MIDlet class loader), headless, and a finger on the device's buttons. The game's classes live in
 * the MIDlet class loader, so the tests reach them by name. The record stores outlive a run.
 */
final class Phone {
    static final long WAIT = 60000;
    private static RecordStoreManager store;
    private static final Set held = new HashSet();
    private static final Map released = new HashMap();

    /** A run of the program; fresh = an empty record store, else the one the last run left. */
    static void start(boolean fresh) throws Exception {
        Common emulator = (Common) field(Headless.class, "emulator").get(new Headless());
        if (!fresh) {
            emulator.setRecordStoreManager(store);
        }
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "-cp", new File("device").toURI().toString(),
                "--device", "org/microemu/device/default/rally.xml", "dare.mobile.Midlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        store = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
    }

    /**
     * The guest of TwoPlayerTest, in a JVM of its own (a phone of its own): joins the game the host
     * created, picks its car, and in the race holds UP, printing where it shows both cars
     * ("cars x0 y0 x1 y1") until the race screen is left ("end").
     */
    public static void main(String[] args) throws Exception {
        try {
            mainMenu(null, "Guest");
            Object network = play(2, "NetworkMenu");
            press("DOWN");
            long end = System.currentTimeMillis() + WAIT;
            while (true) {
                press("SELECT"); // Join game: a search
                while (!text(get(network, "title")).startsWith(lang("en_US", "network.found")) && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                System.out.println("search: " + text(get(network, "title")));
                if (((Vector) get(network, "items")).size() > 0 || System.currentTimeMillis() > end) {
                    break;
                }
                press("SOFT2"); // none found yet: Cancel, and search again
            }
            press("SELECT"); // the game found
            await("ResourceLoaderThread$1");
            press("SOFT1"); // the owned car
            Object race = await("RaceGame");
            System.out.println("race");
            hold("UP", true);
            while (screen() == race) {
                Object[] cars = (Object[]) get(race, "cars");
                Object a = get(cars[0], "position"), b = get(cars[1], "position");
                System.out.println("cars " + number(a, "x") + " " + number(a, "y") + " " + number(b, "x") + " " + number(b, "y"));
                Thread.sleep(200);
            }
            System.out.println("end");
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /** The phone closes the program (as closing the emulator's window does). */
    static void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    /** The first run up to the main menu: the language (null: as offered), Ok, the name (null: as offered), Ok. */
    static Object mainMenu(String language, String name) throws Exception {
        start(true);
        Object options = await("OptionsScreen");
        Object languages = get(options, "languageMenu");
        while (language != null && !language.equals(text(languages))) {
            press("RIGHT");
        }
        press("SOFT1");
        until(options, "mode", 1);
        if (name != null) {
            press("SELECT");
            type(name);
            await("OptionsScreen");
        }
        press("SOFT1");
        return await("MainMenu");
    }

    /** From the main menu: Play, then the n-th entry of the game menu (3: Training), and the screen it opens. */
    static Object play(int entry, String screen) throws Exception {
        press("SELECT");
        await("GameMenuScreen");
        for (int i = 0; i < entry; i++) {
            press("DOWN");
        }
        press("SELECT");
        return await(screen);
    }

    static Displayable screen() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Waits for a screen of the named class (a menu once it is ready) and returns it. */
    static Object await(String name) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            Displayable d = screen();
            if (d != null && d.getClass().getName().endsWith(name) && (!is(d, "MenuScreen") || Boolean.TRUE.equals(get(d, "ready")))) {
                return d;
            }
            Thread.sleep(20);
        }
        throw failure("no " + name + " shown; shown: " + screen());
    }

    /** A failure, with the threads' stacks on the output (surefire keeps it in target/surefire-reports). */
    static AssertionError failure(String message) {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.out.println("thread " + e.getKey().getName() + " " + e.getKey().getState());
            for (StackTraceElement s : e.getValue()) {
                System.out.println("\tat " + s);
            }
        }
        return new AssertionError(message);
    }

    /** Waits until a field holds the value. */
    static void until(Object o, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (!value.equals(get(o, field))) {
            if (System.currentTimeMillis() > end) {
                throw failure(field + " is " + get(o, field) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and lets go of a button of the device (UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, ASTERISK...). */
    static void press(String button) throws Exception {
        hold(button, true);
        hold(button, false);
        settle();
        if (button.startsWith("SOFT")) {
            softKey(button.equals("SOFT1") ? "leftPressed" : "rightPressed");
        }
    }

    /** Holds a button down, or lets it go. */
    static void hold(String button, boolean down) throws Exception {
        if (held.contains(button) != down) {
            J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
            for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
                J2SEButton b = (J2SEButton) e.nextElement();
                if (b.getName().equals(button)) {
                    if (down) {
                        // the device lets a key go 50 ms after its release: a press before that would be lost
                        Long gone = (Long) released.get(button);
                        Thread.sleep(Math.max(0, gone == null ? 0 : gone.longValue() + 100 - System.currentTimeMillis()));
                        held.add(button);
                        im.buttonPressed(b, '\0');
                    } else {
                        held.remove(button);
                        im.buttonReleased(b, '\0');
                        released.put(button, Long.valueOf(System.currentTimeMillis()));
                    }
                    return;
                }
            }
            throw new IllegalArgumentException(button);
        }
    }

    /** Types the text into the text box shown and presses the soft key that carries its OK command. */
    static void type(String text) throws Exception {
        ((TextBox) await("TextBox")).setString(text);
        for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
            SoftButton b = (SoftButton) e.nextElement();
            if (b.getCommand() != null && b.getCommand().getCommandType() == Command.OK) {
                press(b.getName());
                return;
            }
        }
        throw new AssertionError("no OK soft key");
    }

    /** Waits until the keys sent are handled and a menu has ended its move. */
    static void settle() throws Exception {
        final boolean[] ran = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        long end = System.currentTimeMillis() + WAIT;
        while (!ran[0] && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Displayable d = screen();
        while (is(d, "MenuScreen") && Boolean.TRUE.equals(get(d, "busy")) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    // a menu's soft key acts on its own thread 200 ms after the key, and takes no key meanwhile
    private static void softKey(String flag) throws Exception {
        Displayable d = screen();
        long end = System.currentTimeMillis() + 1000;
        while (is(d, "MenuScreen") && !Boolean.TRUE.equals(get(d, flag)) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        end = System.currentTimeMillis() + WAIT;
        while (is(d, "MenuScreen") && Boolean.TRUE.equals(get(d, flag)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    static boolean is(Object o, String simpleName) {
        for (Class c = o == null ? null : o.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().endsWith("." + simpleName)) {
                return true;
            }
        }
        return false;
    }

    /** What a screen's item (a Button, a ChoiceList's choice) or a label reads. */
    static String text(Object o) throws Exception {
        if (is(o, "ChoiceList")) {
            return (String) ((Vector) get(o, "items")).elementAt(((Integer) get(o, "selected")).intValue());
        }
        return String.valueOf(is(o, "Button") ? get(o, "text") : o);
    }

    static Object item(Object menu, int i) throws Exception {
        return ((Vector) get(menu, "items")).elementAt(i);
    }

    /** The writeUTF strings of a resource, as the game's files hold them. */
    static Vector strings(String path) throws Exception {
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream(path));
        Vector v = new Vector();
        while (in.available() > 0) {
            v.addElement(in.readUTF());
        }
        return v;
    }

    /** The text of a key in a language file. */
    static String lang(String code, String key) throws Exception {
        for (Object line : strings("/lang/" + code)) {
            if (((String) line).startsWith(key + " ")) {
                return ((String) line).substring(key.length()).trim();
            }
        }
        throw new AssertionError(key);
    }

    /** A game class, as the MIDlet class loader holds it. */
    static Class cls(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    /** A field of an object, or a static field of the named game class. */
    static Object get(Object o, String name) throws Exception {
        return o instanceof String ? field(cls((String) o), name).get(null) : field(o.getClass(), name).get(o);
    }

    /** A method of an object, or a static method of the named game class (few calls: reflection's inflation would load jdk classes into the MIDlet class loader). */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class c = o instanceof String ? cls((String) o) : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof String ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int number(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    /** The player's car of a race screen. */
    static Object car(Object race) throws Exception {
        return ((Object[]) get(race, "cars"))[number(race, "me")];
    }

    /**
     * Drives the player's car through the keys (UP accelerates, LEFT and RIGHT steer, DOWN backs up
     * when it is stuck) towards its next checkpoint, passing a car close ahead, until the race
     * screen has the car finished.
     */
    static void drive(Object race, long limit) throws Exception {
        Object car = car(race);
        Object[] cars = (Object[]) get(race, "cars");
        boolean[] free = (boolean[]) get(get(race, "timer"), "released"); // let onto the track
        long end = System.currentTimeMillis() + limit;
        int back = 0;
        while (!Boolean.TRUE.equals(get(race, "finished"))) {
            if (System.currentTimeMillis() > end) {
                throw failure("race not finished; lap " + get(car, "lap"));
            }
            Thread.sleep(50);
            Vector next = (Vector) get(car, "checkpoints");
            if (!free[number(race, "me")] || next.isEmpty()) {
                continue;
            }
            double h = Math.toRadians(((Double) get(car, "heading")).doubleValue());
            double[] at = ground(get(car, "position")), aim = ground(next.elementAt(0));
            for (int i = 0; i < cars.length; i++) {
                double[] o = ground(get(cars[i], "position"));
                double ahead = (o[0] - at[0]) * Math.cos(h) + (o[1] - at[1]) * Math.sin(h);
                double left = (o[1] - at[1]) * Math.cos(h) - (o[0] - at[0]) * Math.sin(h);
                if (cars[i] != car && ahead > 20 && ahead < 150 && Math.abs(left) < 45) {
                    // pass it on the right: the inside of a lap that runs clockwise (rocks lie outside)
                    aim = new double[] { o[0] + 45 * Math.sin(h), o[1] - 45 * Math.cos(h) };
                }
            }
            double turn = (Math.toDegrees(Math.atan2(aim[1] - at[1], aim[0] - at[0]) - h) + 720 + 180) % 360 - 180;
            double speed = Math.abs(((Double) get(car, "forwardSpeed")).doubleValue());
            if (number(car, "stuckTicks") > 22 && back < -20) {
                back = 25; // held against something: back up, as the computer driver does
            }
            boolean backing = back-- > 0;
            hold("UP", !backing && (Math.abs(turn) < 40 || speed < 2));
            hold("DOWN", backing);
            hold("LEFT", backing ? turn < 0 : turn > 5);
            hold("RIGHT", backing ? turn >= 0 : turn < -5);
        }
        hold("UP", false);
        hold("DOWN", false);
        hold("LEFT", false);
        hold("RIGHT", false);
    }

    // a point on the ground plane: x, and y up at twice the scale (the view halves y)
    private static double[] ground(Object point) throws Exception {
        return new double[] { number(point, "x"), -2 * number(point, "y") };
    }
}
