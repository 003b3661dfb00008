/*
 * Draws a labeled horizontal bar on the right of the screen, with the label right-aligned before
 * it and a percent text centered on it. setValue stores a value read as a percentage and writes
 * its digits into a five-character label that ends in '%'. paint fills the track first, then the
 * value, then the smaller of buffer and value on top.
 */
package unnamed;

import dare.mobile.Midlet;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {
    private TextLabel label;

    /**
     * Five characters, the last one fixed to '%'.
     */
    private TextLabel percentText = new TextLabel(5);

    private int value;
    private int height;
    private int barWidth;
    public int bufferValue;
    private int trackColor;
    private int valueColor;
    private int bufferColor;

    public ProgressBar(String enterLabel, int enterValue, int enterBuffer, int maxWidth) {
        super(4, 0);
        this.trackColor = 7237230;

        this.valueColor = 10526880;

        this.bufferColor = 9474192;

        this.label = new TextLabel(enterLabel);
        this.percentText.setCharAt(4, '%');
        for (int i = 0; i < 4; i++) {
            this.percentText.setCharAt(i, ' ');
        }

        this.setValue(enterValue);
        this.bufferValue = enterBuffer;
        this.barWidth = maxWidth;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void layout() {
        int fontHeight = Midlet.getSmallFont().cellHeight;
        // One row of the small font plus vertical padding, less one pixel.
        this.height = (super.paddingY + fontHeight - 1);
    }

    public final void setValue(int newValue) {
        this.value = newValue;
        this.percentText.writeNumber(newValue, -1, 0, 3);
    }

    public final void paint(Graphics g, int y) {
        BitmapFont font = Midlet.getSmallFont();

        if (this.focused) {
            g.setColor(16777215);
        } else {
            g.setColor(10526880);
        }

        int style = this.focused ? 2 : 0;

        // f is where the label ends. The bar starts paddingX after it, so it ends paddingX from
        // the right edge. Example: width 240, barWidth 100 and paddingX 4 give f 132 and a bar
        // from 136 to 236.
        int f = this.screen.getWidth() - this.barWidth - 2 * super.paddingX;

        TextDrawer.drawRow(this.label, font, g, f - font.labelWidth(this.label), this.y + y + super.paddingY / 2 - 1, style);

        g.setColor(this.trackColor);
        g.fillRect(f + super.paddingX, this.y + y + super.paddingY / 2, barWidth, font.cellHeight - 2);
        g.setColor(this.valueColor);
        g.fillRect(f + super.paddingX, this.y + y + super.paddingY / 2, this.value * barWidth / 100, font.cellHeight - 2);
        g.setColor(this.bufferColor);
        // The buffer fill is capped at value and drawn over the value fill, so value 50 with
        // buffer 80 covers the whole value fill in the buffer color.
        g.fillRect(f + super.paddingX, this.y + y + super.paddingY / 2, (this.bufferValue <= this.value ? this.bufferValue : this.value) * barWidth / 100, font.cellHeight - 2);

        TextDrawer.drawRow(this.percentText, font, g, f + super.paddingX + (this.barWidth - font.labelWidth(this.percentText)) / 2, this.y + y + super.paddingY / 2 - 1, style);
    }
}
