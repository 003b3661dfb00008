/*
 * Static helpers that draw a TextLabel's characters or a String with a BitmapFont at a given
 * position; the last argument is passed to the font unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextDrawer
{
    private TextDrawer() {
    }

    public static void drawRow(final TextLabel textLabel, final BitmapFont widthSource, final Graphics graphics, final int n, final int n2, final int n3) {
        widthSource.drawChars(graphics, textLabel.chars, n, n2, n3);
    }

    public static void drawString(final String s, final BitmapFont bitmapFont, final Graphics graphics, final int n, final int n2, final int n3) {
        bitmapFont.drawString(graphics, s, n, n2, n3);
    }
}
