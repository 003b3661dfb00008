package unnamed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/** Job 4: Quit (in a run that loaded saved data) ends the MIDlet, and the record store then holds what the program held. */
public class QuitTest {
    @Test
    public void quitSavesAndEnds() throws Exception {
        Phone.mainMenu("Deutsch", "Cy");
        Phone.stop();
        Phone.start(false); // a run that loaded saved data
        Phone.await("MainMenu");
        Class held = Phone.cls("SaveStorage");
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("dare.mobile.Midlet") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("the game still runs", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("dare.mobile.Midlet"));

        // a new copy of SaveStorage, as a next run loads it, reads the record store
        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        loader.disableClassPreporcessing(Injected.class);
        loader.addURL(dare.mobile.Midlet.class.getProtectionDomain().getCodeSource().getLocation());
        Class saved = loader.loadClass("unnamed.SaveStorage");
        saved.getMethod("loadData").invoke(null);
        assertEquals(Boolean.FALSE, saved.getMethod("getFreshStore").invoke(null));
        for (Field f : held.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !f.getName().equals("recordStore")) {
                f.setAccessible(true);
                Field g = saved.getDeclaredField(f.getName());
                g.setAccessible(true);
                assertEquals(f.getName(), show(f.get(null)), show(g.get(null)));
            }
        }
        assertEquals("Cy", saved.getMethod("getPlayerName").invoke(null));
    }

    // arrays by their contents (no cars yet: none in memory, an empty list in the store)
    private static String show(Object value) {
        String s = Arrays.deepToString(new Object[] { value });
        return s.equals("[null]") ? "[[]]" : s;
    }
}
