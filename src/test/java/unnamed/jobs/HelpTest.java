/*
 * Checks that the Help screen shows, paragraph by paragraph, the German help resource once German
 * has been chosen, and that leaving it brings back the same main menu.
 */
package unnamed.jobs;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Job 3: Help shows the help text of the language chosen, and Back returns to the main menu. */
public class HelpTest {
    @Test
    public void helpIsShownInTheChosenLanguage() throws Exception {
        Object menu = Phone.mainMenu("Deutsch", null);
        // Two DOWNs from the first entry select the third main-menu entry, the one this test takes
        // for Help.
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Object help = Phone.await("TextDialog");
        Object[] shown = (Object[]) Phone.get(help, "paragraphs");
        // The expected paragraphs are the UTF strings read one after another from the resource, so
        // count and order must match the screen's paragraphs.
        Vector text = Phone.strings("/lang/help/de_DE.txt");
        assertEquals(text.size(), shown.length);
        for (int i = 0; i < shown.length; i++) {
            assertEquals(text.elementAt(i), Phone.text(Phone.get(shown[i], "text")));
        }
        assertEquals(Phone.lang("de_DE", "mainmenu.helptitle"), Phone.text(Phone.get(help, "title")));
        Phone.press("SOFT1");
        // The very menu object from before must be shown again, not a new menu.
        assertEquals(menu, Phone.await("MainMenu"));
    }
}
