package unnamed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 1: the first run asks the language, then the name, then opens the main menu; a later run opens it straight away. */
public class FirstRunTest {
    @Test
    public void firstRunAsksLanguageAndNameLaterRunOpensTheMainMenu() throws Exception {
        Object menu = Phone.mainMenu("Deutsch", "Ann");
        assertEquals(Phone.lang("de_DE", "mainmenu.play"), Phone.text(Phone.item(menu, 0)));
        Phone.stop();

        Phone.start(false);
        menu = Phone.await("MainMenu"); // no questions
        assertEquals(Phone.lang("de_DE", "mainmenu.play"), Phone.text(Phone.item(menu, 0)));
        assertEquals("Ann", Phone.get(Phone.call("dare.mobile.Midlet", "getPlayer"), "name"));
    }

    @Test
    public void aResumedGameGoesOnWhereItWas() throws Exception {
        Object menu = Phone.mainMenu(null, null);
        MIDletAccess game = MIDletBridge.getMIDletAccess();
        game.pauseApp(); // the phone's window minimized, then shown again
        game.startApp();
        Thread.sleep(3500); // longer than the logo is shown at the start
        assertSame(menu, Phone.screen());
    }
}
