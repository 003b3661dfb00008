/*
 * Breaks a TextLabel into lines no wider than a given pixel width, using a BitmapFont's widths.
 * wrap splits the text at spaces and newlines and feeds each word to addWord. addWord either
 * appends the word to the line being built or pushes finished lines into a vector. The line in
 * progress lives in currentLine and currentWidth, which wrap clears at the end so it can be called
 * again.
 */
package unnamed;

import java.util.Vector;

public final class TextWrapper {
    public TextLabel text;
    /**
     * Holds only the whole text until wrap replaces it with the wrapped lines.
     */
    public TextLabel[] lines;
    private int margin = 2;
    private String currentLine = "";
    private int currentWidth = 0;

    public TextWrapper(TextLabel text, int margin) {
        this.text = text;
        this.lines = new TextLabel[1];
        this.lines[0] = text;
        this.margin = margin;
    }

    private void addWord(String word, int width, BitmapFont font, int spaceWidth, boolean newLine, Vector vector) {
        int wordWidth = font.stringWidth(word);
        // A word joins the current line only when its width plus a space keeps the total strictly
        // under the limit and no newline has forced a break.
        if (wordWidth + spaceWidth + this.currentWidth < width && !newLine) {
            this.currentLine = new StringBuffer().append(this.currentLine).append(" ").append(word).toString();
            this.currentWidth += spaceWidth + wordWidth;
            return;
        }
        if (wordWidth >= width) {
            // Word too wide: hyphenate it and continue with the rest on a new line
            int maxChars = 0;
            int hyphenWidth = font.stringWidth("-");
            // Grows the prefix while space, prefix and hyphen together still fit beside the
            // current line. The rest is retried recursively, so a very long word is split over
            // several lines.
            for (int i = 1; i <= word.length() && (this.currentWidth + spaceWidth + font.stringWidth(word.substring(0, i)) + hyphenWidth < width); i++) {
                maxChars = i;
            }
            String part = word.substring(0, maxChars);
            if (!part.equals("")) {
                part = new StringBuffer().append(part).append("-").toString();
            }
            String rest = word.substring(maxChars);
            vector.addElement(new StringBuffer().append(this.currentLine).append(" ").append(part).toString());
            this.currentLine = "";
            this.currentWidth = 0;
            addWord(rest, width, font, spaceWidth, false, vector);
            return;
        }
        // Otherwise the pending line is emitted trimmed, or skipped if empty, and the word starts
        // a new line.
        String line = this.currentLine.trim();
        if (!line.equals("")) {
            vector.addElement(line);
        }
        this.currentLine = word;
        this.currentWidth = wordWidth;
    }

    public final void wrap(int width, BitmapFont font) {
        int spaceWidth = font.stringWidth(" ");
        // Margins are taken off both sides: a width of 100 with margin 2 leaves 96.
        int effectiveWidth = width - this.margin * 2;
        Vector vector = new Vector();
        int lastBreak = 0;
        boolean newLine = false;
        for (int i = 0; i < this.text.length();) {
            boolean found = false;
            int j = i;
            while (j < this.text.length()) {
                char c = this.text.charAt(j);
                if (c == ' ' || c == '\n') {
                    String word = this.text.toString().substring(lastBreak, j);
                    // The word after a newline is passed with the break flag set, so it is
                    // placed on a fresh line.
                    addWord(word, effectiveWidth, font, spaceWidth, newLine, vector);
                    newLine = c == '\n';
                    i = j + 1;
                    lastBreak = i;
                    found = true;
                    break;
                }
                j++;
            }
            if (!found) {
                // Text after the last separator is the final word.
                String word = this.text.toString().substring(lastBreak);
                addWord(word, effectiveWidth, font, spaceWidth, newLine, vector);
                break;
            }
        }
        // The line still being built is emitted last.
        if (!this.currentLine.trim().equals("")) {
            vector.addElement(this.currentLine);
        }
        this.lines = new TextLabel[vector.size()];
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = new TextLabel((String) vector.elementAt(i));
        }
        this.currentLine = "";
        this.currentWidth = 0;
    }
}
