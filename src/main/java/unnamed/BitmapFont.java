/*
 * Loads a "GFF" bitmap font description from a resource stream and draws text by copying
 * fixed-size cells out of a glyph sheet image. Loading reads a header, then for each character
 * range builds parallel per-glyph tables of advance, centring offset and source cell position,
 * numbering glyphs consecutively across ranges and laying them out row by row on the sheet.
 * Drawing and measuring both find a character by scanning the ranges in order, while the space
 * character bypasses the tables and uses its own width. Pages are images fetched by index through
 * CachedImage, and releaseOtherPages frees every page but one.
 */
package unnamed;

import dare.mobile.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
    /**
     * Bounds every lookup loop, so it must match the outer length of glyphRanges and of the four
     * per-glyph tables.
     */
    private int rangeCount;
    /**
     * Each entry holds the first and last character of an inclusive range; the first range
     * containing a character wins.
     */
    private char[][] glyphRanges;
    private byte[][] advances;
    /**
     * Half the difference between cell width and advance, subtracted from the pen position so a
     * narrow glyph drawn from a full-width cell lands where its advance starts; e.g. cell 12 and
     * advance 6 give 3.
     */
    private byte[][] offsets;
    private short[][] srcXs;
    private short[][] srcYs;
    private CachedImage[] pages;
    /**
     * Used as a divisor while loading, so a zero here throws an ArithmeticException that the
     * loader's catch reports as fatal.
     */
    private int glyphsPerRow;
    public int cellWidth;
    public int cellHeight;
    private int spaceWidth;
    private int spacing;
    private int[] pageIds = new int[1];

    public BitmapFont(String path)
    {
        try
        {
            load(getClass().getResourceAsStream(path), path);
        }
        catch (IOException ex)
        {
            // Only the missing-stream case reaches here, because errors raised while reading are
            // handled inside load.
            Log.error("Can't read font from file", ex);
            throw new IllegalArgumentException("Bad font file: " + path);
        }
    }

    private void load(InputStream stream, String path) throws IOException
    {
        // Thrown before the try block, so it reaches the constructor instead of the fatal-error
        // path below.
        if (stream == null)
            throw new IOException("Font not found: empty stream");

        try
        {
            try
            {
                DataInputStream input = new DataInputStream(stream);
                char[] signature = new char[3];

                for (int i = 0; i < signature.length; i++)
                    signature[i] = (char)input.readByte();

                if (!new String(signature).equals("GFF"))
                    throw new IOException("GFF signature not found");

                // Each skipped entry is thirteen bytes: two shorts, one byte and two ints.
                byte count = input.readByte();

                for (int i = 0; i < count; i++) // header entries, skipped
                {
                    input.readShort();
                    input.readShort();
                    input.readByte();
                    input.readInt();
                    input.readInt();
                }

                // The unnamed shorts around glyphsPerRow are read only to move the stream forward.
                input.readShort();
                glyphsPerRow = input.readShort(); // number of chars per texture row
                input.readShort();
                cellWidth = input.readShort(); // width of a character cell
                cellHeight = input.readShort(); // height of a character cell
                spaceWidth = input.readByte();	// width of a space character
                spacing = input.readByte(); // horizontal gap between 2 chars
                rangeCount = input.readShort(); // number of characters ranges
                glyphRanges = new char[rangeCount][2];
                advances = new byte[rangeCount][];
                offsets = new byte[rangeCount][];
                srcXs = new short[rangeCount][];
                srcYs = new short[rangeCount][];
                int glyph = 0;

                for (int range = 0; range < rangeCount; range++)
                {
                    char first = input.readChar();
                    char last = input.readChar();
                    glyphRanges[range][0] = first;
                    glyphRanges[range][1] = last;
                    // Ranges are inclusive, so 'A' to 'Z' gives 26 glyphs.
                    int len = last - first + 1;
                    advances[range] = new byte[len];
                    offsets[range] = new byte[len];
                    srcXs[range] = new short[len];
                    srcYs[range] = new short[len];

                    for (int g = 0; g < len; g++)
                    {
                        byte advance = input.readByte();
                        int offset = (cellWidth - advance) / 2;
                        advances[range][g] = (byte) advance;
                        offsets[range][g] = (byte) offset;
                        // The glyph counter runs on across ranges; with 16 per row, glyph 17 sits
                        // at row 1, column 1, so its source is one cell right and one cell down.
                        int row = glyph / glyphsPerRow;
                        int col = glyph % glyphsPerRow;
                        srcXs[range][g] = (short)(col * cellWidth);
                        srcYs[range][g] = (short)(row * cellHeight);
                        glyph++;
                    }
                }

                byte pageCount = input.readByte();
                pageIds = new int[pageCount];
                pages = new CachedImage[pageCount];

                for (int p = 0; p < pageCount; p++)
                {
                    pageIds[p] = input.readInt();
                    // Every page is built from the same font path and is told apart only by the
                    // index later passed to loadImage.
                    pages[p] = new CachedImage(path);
                }
            }
            finally
            {
                // Closes the stream whether reading finished or failed.
                stream.close();
            }
        }
        catch (Exception ex)
        {
            // Failures are reported here instead of propagating, so the constructor returns with
            // only the fields set before the error.
            Midlet.fatalError("Font from file " + path + " loading exception " + ex.getClass() + " message " + ex.getMessage());
        }
    }

    private Image getPage(int index)
    {
        return pages[index].loadImage(index, 0);
    }

    /**
     * Draws left to right from x, anchored top-left: each found glyph advances the pen by its
     * advance plus spacing, a space adds only spaceWidth, and an unknown character is logged and
     * adds nothing.
     */
    public final void drawChars(Graphics graphics, char[] chars, int x, int y, int page)
    {
        Image image = getPage(page);
        int penX = 0;

        for (int k = 0; k < chars.length; k++)
        {
            char ch;

            if ((ch = chars[k]) != ' ')
            {
                boolean found = false;

                for (int r = 0; r < rangeCount; r++)
                {
                    char[] range;

                    if ((range = glyphRanges[r])[0] > ch || range[1] < ch)
                        continue;

                    int idx = ch - range[0];
                    short srcX = srcXs[r][idx];
                    short srcY = srcYs[r][idx];
                    byte adv = advances[r][idx];
                    // The whole cell is copied, shifted left by the glyph's offset so its visible
                    // part starts at the pen position.
                    graphics.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_NONE, x - offsets[r][idx] + penX, y, Graphics.TOP | Graphics.LEFT);
                    penX += adv + spacing;
                    found = true;
                    break;
                }

                if (!found)
                    Log.warning("Can't display character: " + ch, null);
            }
            else
            {
                penX += spaceWidth;
            }
        }
    }

    /**
     * Same layout as drawChars but for a String, so a change to spacing or lookup must be made in
     * both for them to render alike.
     */
    public final void drawString(Graphics graphics, String text, int x, int y, int page)
    {
        Image image = getPage(page);
        int penX = 0;

        for (int k = 0; k < text.length(); k++)
        {
            char ch;

            if ((ch = text.charAt(k)) != ' ')
            {
                boolean found = false;

                for (int r = 0; r < rangeCount; r++)
                {
                    char[] range;
                    if ((range = glyphRanges[r])[0] > ch || range[1] < ch)
                        continue;


                    int idx = ch - range[0];
                    short srcX = srcXs[r][idx];
                    short srcY = srcYs[r][idx];
                    byte adv = advances[r][idx];
                    graphics.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_NONE, x - offsets[r][idx] + penX, y, Graphics.TOP | Graphics.LEFT);
                    penX += adv + spacing;
                    found = true;
                    break;
                }

                if (!found)
                    Log.warning("Can't display character: " + ch, null);
            }
            else
            {
                penX += spaceWidth;
            }
        }
    }

    /**
     * Returns the glyph's advance rather than the cell width; an unknown character is logged and
     * measures 0.
     */
    public final int charWidth(char c)
    {
        if (c == ' ')
            return spaceWidth;

        for (int i = 0; i < rangeCount; i++)
        {
            char[] range;

            if ((range = glyphRanges[i])[0] > c || range[1] < c)
                continue;

            int idx = c - range[0];
            return advances[i][idx];
        }

        Log.warning("Can't get character width: " + c + " (code " + (short)c + ")", null);
        return 0;
    }

    /**
     * Adds each width plus spacing, then drops the final gap; e.g. two glyphs of width 5 with
     * spacing 1 give 12 - 1 = 11.
     */
    private int measureChars(char[] chars)
    {
        int width = 0;

        for (int k = 0; k < chars.length; k++)
            width += charWidth(chars[k]) + spacing;

        // Removes the gap only when the total exceeds one gap, so an empty array stays at 0 when
        // spacing is not negative.
        if (width > spacing)
            width -= spacing;

        return width;
    }

    /**
     * Same measuring rule as measureChars, applied to a String.
     */
    public final int stringWidth(String text)
    {
        int width = 0;

        for (int k = 0; k < text.length(); k++)
            width += charWidth(text.charAt(k)) + spacing;

        if (width > spacing)
            width -= spacing;

        return width;
    }

    public final int labelWidth(TextLabel label)
    {
        return measureChars(label.chars);
    }

    public final synchronized void releaseOtherPages(int page)
    {
        for (int k = 0; k < pages.length; k++)
            if (k != page)
                pages[k].release();
    }
}
