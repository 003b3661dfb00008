/*
 * Checks that options confirmed with Ok reach SaveStorage and relabel the main menu, while changes
 * left with Cancel do not. A second test counts the game's timer threads before and after a visit
 * to the options screen. Each test starts from a first run, so SaveStorage begins at the offered
 * values.
 */
package unnamed.jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: Ok keeps the changed language, name and vibration; Cancel leaves them as they were. */
public class OptionsTest {
    @Test
    public void okKeepsTheOptionsCancelLeavesThem() throws Exception {
        Object menu = Phone.mainMenu(null, null);
        Phone.press("DOWN");
        Phone.press("SELECT");
        Object options = Phone.await("OptionsScreen");
        // SELECT opens a TextBox; type fills it and presses its OK key, and the options screen
        // must be shown again before more keys.
        Phone.press("SELECT"); // the name field
        Phone.type("Bo");
        Phone.await("OptionsScreen");
        Phone.press("DOWN");
        Phone.press("RIGHT"); // the other language
        Phone.press("DOWN");
        Phone.press("RIGHT"); // vibration off
        Phone.press("SOFT1");
        Phone.await("MainMenu");
        assertEquals("Bo", Phone.get("SaveStorage", "playerName"));
        // Language index 1 is the language one RIGHT moves to from the one offered.
        assertEquals(1, Phone.number("SaveStorage", "languageIndex"));
        assertEquals(Boolean.FALSE, Phone.get("SaveStorage", "vibrationEnabled"));
        // The menu that was already shown now reads German, so the language change reaches screens
        // that exist.
        assertEquals(Phone.lang("de_DE", "mainmenu.play"), Phone.text(Phone.item(menu, 0)));

        // No DOWN is pressed: the main menu is expected to still have Options selected.
        Phone.press("SELECT");
        options = Phone.await("OptionsScreen");
        assertEquals("Bo", Phone.call(Phone.get(options, "nameField"), "getText"));
        Phone.press("DOWN");
        Phone.press("RIGHT"); // back to English
        Phone.press("DOWN");
        Phone.press("RIGHT"); // vibration on
        Phone.press("SOFT2");
        Phone.await("MainMenu");
        // The RIGHT presses above were cancelled, so the stored values keep what Ok saved.
        assertEquals(1, Phone.number("SaveStorage", "languageIndex"));
        assertEquals(Boolean.FALSE, Phone.get("SaveStorage", "vibrationEnabled"));
        assertEquals(Phone.lang("de_DE", "mainmenu.play"), Phone.text(Phone.item(menu, 0)));
    }

    @Test
    public void optionsLeftLeaveNoTimerOfTheirsRunning() throws Exception {
        Phone.mainMenu(null, null);
        // Taken at the main menu, whose own timer thread is in the count.
        int timers = timers();
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.await("OptionsScreen");
        Phone.press("SOFT2"); // Cancel
        Phone.await("MainMenu");
        long end = System.currentTimeMillis() + 5000;
        // A timer thread may take some time to end, so the count is polled for up to 5 s.
        while (timers() != timers && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(timers, timers());
    }

    // the threads of the game's timers (a menu animates through one)
    private static int timers() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement s : stack) {
                if (s.getClassName().endsWith(".MIDletTimer") && s.getMethodName().equals("run")) {
                    // Each thread counts once, even if its stack holds more than one matching
                    // frame.
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
