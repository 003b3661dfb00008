package unnamed;

import dare.mobile.Midlet;

import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator in this JVM, set up as org.microemu.app.Headless sets it up, for the tests that need
 * the phone: lcdui on its default device, record stores in memory, a Midlet as the game's instance,
 * and its MIDlet class loader (whose classes read resources through the emulator, which the first
 * commit's String.class look-ups need).
 */
final class Emu {
    /** A fresh phone: the default device and empty record stores. */
    static void start() throws Exception {
        Common emulator = (Common) Fixture.get(new Headless(), "emulator");
        emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** A Midlet as Midlet.getInstance(), as startApp makes it (startApp itself is not run). */
    static Midlet midlet() throws Exception {
        Midlet midlet = new Midlet();
        MIDletBridge.setThreadMIDletContext(null); // this thread's MIDlet stays the emulator's current one
        Fixture.field(Midlet.class, "instance").set(null, midlet);
        return midlet;
    }

    /** A game class as the emulator loads it (with its own copy of every class it uses). */
    static Class midletClass(String name) throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(Emu.class.getClassLoader());
        loader.disableClassPreporcessing(Injected.class);
        loader.addURL(Midlet.class.getProtectionDomain().getCodeSource().getLocation());
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(name);
    }
}
