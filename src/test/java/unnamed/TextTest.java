/*
 * Checks text handling in the small bitmap font: where TextWrapper breaks lines, how
 * TextLabel.writeNumber places digits, Layout.replaceAll, and LocalizedStrings loaded through the
 * emulator's class loader. Widths are measured with the font itself, so the expected results hold
 * for any glyph widths.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Text: wrapping in the small font, numbers written in place, localized strings. */
public class TextTest {
    private static final BitmapFont FONT = new BitmapFont("/fonts/small.gff");

    // lines of text wrapped to width with a 2 px margin each side
    private static String[] wrap(String text, int width) {
        // The 2 is the margin on each side, so 4 px of every width carry no text.
        TextWrapper wrapper = new TextWrapper(new TextLabel(text), 2);
        wrapper.wrap(width, FONT);
        String[] lines = new String[wrapper.lines.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = wrapper.lines[i].toString().trim();
        }
        return lines;
    }

    @Test
    public void aLineTakesTheWordsThatFitBetweenTheMargins() {
        int word = FONT.stringWidth("aaa") + FONT.stringWidth(" ");
        // The text area is two word-plus-space widths plus 1 px: room for two words but not three.
        assertArrayEquals(new String[] { "aaa bbb", "ccc ddd" }, wrap("aaa bbb ccc ddd", 4 + 2 * word + 1));
    }

    @Test
    public void aWordTooLongForALineIsHyphenatedOverLines() {
        String word = "abcdefghijklmnopqrst";
        // Room for about six letters, so the 20-letter word needs at least three lines.
        int width = 4 + FONT.stringWidth("abcdef");
        String[] lines = wrap(word, width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line, hyphen included, fits the text area.
            assertTrue(FONT.stringWidth(lines[i]) <= width - 4);
            boolean last = i == lines.length - 1;
            assertEquals(!last, lines[i].endsWith("-"));
            // Dropping each line's hyphen must give back the word unchanged.
            joined.append(last ? lines[i] : lines[i].substring(0, lines[i].length() - 1));
        }
        assertTrue(lines.length >= 3);
        assertEquals(word, joined.toString());
    }

    @Test
    public void aNewlineEndsItsLine() {
        assertArrayEquals(new String[] { "aaa", "bbb ccc" }, wrap("aaa\nbbb ccc", 200));
    }

    @Test(timeout = 10000)
    public void aReplacementHoldingTheSearchTextIsInsertedOnce() {
        // The replacement contains the search text, so the search must go on past each insertion;
        // the timeout ends the test if it does not.
        StringBuffer text = new StringBuffer("Mass $MASS kg");
        Layout.replaceAll(text, "kg", "kg net");
        assertEquals("Mass $MASS kg net", text.toString());
    }

    @Test
    public void aNumberStandsRightAlignedInItsFieldAndBlanksWhatStoodBeforeIt() {
        TextLabel label = new TextLabel("$123456");
        // Passing -1 instead of a digit count writes 42 right-aligned in the 6-character field
        // from index 1. The four places before it, which held 1234, become spaces.
        label.writeNumber(42, -1, 1, 6);
        assertEquals("$    42", label.toString());
    }

    @Test
    public void aFixedDigitCountIsPaddedWithZeros() {
        TextLabel label = new TextLabel(3);
        // A digit count of 3 pads 7 to 007 in the 3-character field from index 0.
        label.writeNumber(7, 3, 0, 3);
        assertEquals("007", label.toString());
    }

    @Test
    public void aScreenFindsItsOwnAndTheCommonLinesOfTheChosenLanguageElseItsDefault() throws Exception {
        // The class comes from the emulator's loader, so SaveStorage must be taken from the same
        // loader to set the language that the class reads.
        Class strings = Emu.midletClass("unnamed.LocalizedStrings");
        Method language = strings.getClassLoader().loadClass("unnamed.SaveStorage").getMethod("setLanguageIndex", int.class);
        Method get = strings.getMethod("getString", String.class, String.class);
        Object[] garage = new Object[3];
        for (int i = 0; i < garage.length; i++) {
            language.invoke(null, i - 1); // -1: none chosen yet, then the languages of /lang/index
            // Each instance reads the language set just before it: garage[0] has none, and
            // garage[1] and garage[2] have the first two languages.
            garage[i] = strings.getConstructor(String.class).newInstance("garage.");
        }
        // With no language chosen, the default comes back.
        assertEquals("-", get.invoke(garage[0], "garage.buy", "-"));
        String buy = (String) get.invoke(garage[1], "garage.buy", "-");
        assertNotEquals("-", buy);
        // The second language gives a different text for the same key.
        assertNotEquals(buy, get.invoke(garage[2], "garage.buy", "-"));
        // ".back" is a common line, and a "garage." screen finds it.
        assertNotEquals("-", get.invoke(garage[1], ".back", "-"));
        assertEquals("-", get.invoke(garage[1], "mainmenu.play", "-")); // another screen's line
        // A garage key missing from the language falls back to the default.
        assertEquals("-", get.invoke(garage[1], "garage.none", "-"));
    }
}
