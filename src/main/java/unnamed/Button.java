/*
 * Draws a push button made of a left cap image, repeated center tiles and a mirrored right cap,
 * with wrapped text centered over them, and reacts to the fire key. layout must run before paint,
 * because it wraps the text and derives the height, text position, button position and tile count
 * from the image sizes and the screen width. handleKey only marks the button pressed. update then
 * repaints at once, calls onActivate and holds the pressed look for at least 300 ms before
 * releasing it. dispose releases the four button images.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Button extends Widget {
    private TextLabel text;
    private TextWrapper wrapper;
    private int height;
    private int textX;
    private int textY;
    private int buttonX;
    private int buttonY;
    private int centerCount;
    private int textWidth;
    private boolean pressed = false;
    private int focusedColor;
    private int textColor;
    private CachedImage leftImage;
    private CachedImage centerImage;
    private CachedImage pressedLeftImage;
    private CachedImage pressedCenterImage;

    public Button(String enterText, String helpText) {
        // Horizontal padding 4 and vertical padding 3 feed both the wrap width and the height
        // arithmetic in layout.
        super(4, 3);
        // Color values handed to TextDrawer.drawRow for the focused and the normal state.
        this.focusedColor = 2;
        this.textColor = 1;
        this.leftImage = new CachedImage("/imgs/btn_left.gpf");
        this.centerImage = new CachedImage("/imgs/btn_center.gpf");
        this.pressedLeftImage = new CachedImage("/imgs/btn_push_left.gpf");
        this.pressedCenterImage = new CachedImage("/imgs/btn_push_center.gpf");
        this.text = new TextLabel(enterText);
        if (helpText != null) {
            super.helpText = new TextLabel(helpText);
        }
    }

    /**
     * Stays zero until layout has run.
     */
    public final int getHeight() {
        return this.height;
    }

    public final void layout() {
        int i3 = 0;
        int k = 0;
        // The left cap's width counted twice, once per end cap, is the room the caps take beside
        // the text.
        int border = 2 * this.leftImage.getImage().getWidth();
        this.textWidth = 0;
        int width;
        int insideHeight;
        if (this.text != null) {
            this.wrapper = new TextWrapper(this.text, super.paddingX);
            // Wraps to the screen width less both paddings and both caps, so every line fits
            // between the caps.
            this.wrapper.wrap(this.screen.getWidth() - 2 * super.paddingX - border, super.font);
            TextLabel[] lines = this.wrapper.lines;
            for (int index = 0; index < lines.length; ++index) {
                TextLabel r = lines[index];
                if ((width = super.font.labelWidth(r)) > this.textWidth) {
                    this.textWidth = width;
                }
            }
            // k is the text block height: each line plus its gap, plus one more paddingY.
            k = lines.length * (super.font.cellHeight + super.paddingY) + super.paddingY;
        }

        int insetTop;
        // Height is the larger of the center tile height plus paddingY and the text block height.
        // The second comparison always picks insideHeight, since that is already at least
        // insetTop. Example: tiles 10 high, paddingY 3 and one line with cellHeight 8 give
        // insetTop 13, k 14 and height 14.
        if ((insideHeight = (insetTop = this.centerImage.getImage().getHeight() + super.paddingY) > k ? insetTop : k) < insetTop) {
            width = insetTop;
        } else {
            width = insideHeight;
        }

        this.height = width;
        this.textX = (this.screen.getWidth() - this.textWidth) / 2;
        this.textY = (this.height - k) / 2 + super.paddingY;
        // buttonX puts the left cap just left of the text, and buttonY centers the tile strip
        // vertically within the height.
        this.buttonX = this.textX - border / 2;
        this.buttonY = this.height / 2 - insetTop / 2 + super.paddingY / 2;
        // Integer division, so textWidth 37 with 4-pixel tiles gives 9 tiles covering 36 pixels.
        this.centerCount = this.textWidth / this.centerImage.getImage().getWidth();
    }

    public final void paint(Graphics graphics, int offset) {
        // A pressed button is drawn one pixel right and one pixel down, using the pushed images.
        int pressOffset = this.pressed ? 1 : 0;
        int verticalOffset = this.pressed ? 1 : 0;
        Image leftImage = this.pressed ? this.pressedLeftImage.getImage() : this.leftImage.getImage();
        Image centerImage = this.pressed ? this.pressedCenterImage.getImage() : this.centerImage.getImage();
        graphics.drawImage(leftImage, this.buttonX + pressOffset, this.y + this.buttonY + offset + verticalOffset, Graphics.TOP | Graphics.LEFT);

        int textColor;
        int i;
        for (i = 0; i < this.centerCount; ++i) {
            graphics.drawImage(centerImage, this.buttonX + leftImage.getWidth() + i * centerImage.getWidth() + pressOffset, this.y + this.buttonY + offset + verticalOffset, Graphics.TOP | Graphics.LEFT);
        }

        // right edge is the left image mirrored
        graphics.drawRegion(leftImage, 0, 0, leftImage.getWidth(), leftImage.getHeight(), Sprite.TRANS_MIRROR, this.buttonX + i * centerImage.getWidth() + leftImage.getWidth() + pressOffset, this.y + this.buttonY + offset + verticalOffset, Graphics.TOP | Graphics.LEFT);
        BitmapFont actualFont = super.font;
        if (super.focused) {
            textColor = this.focusedColor;
        } else {
            textColor = this.textColor;
        }

        if (this.wrapper != null) {
            TextLabel[] textLabel = this.wrapper.lines;

            for (int index = 0; index < textLabel.length; ++index) {
                TextLabel row = textLabel[index];
                // Each row is centered inside the widest line's width, and rows are spaced by
                // cellHeight plus paddingY as in layout.
                TextDrawer.drawRow(row, actualFont, graphics, this.textX + pressOffset + (this.textWidth - super.font.labelWidth(row)) / 2, this.y + offset + this.textY + index * (super.font.cellHeight + super.paddingY) + verticalOffset, textColor);
            }
        }

    }

    /**
     * Fire is consumed and only sets the flag; the action itself runs later in update. Other keys
     * fall through to the focus movement in Widget.
     */
    public final boolean handleKey(int key) {
        switch (key) {
            case Canvas.FIRE:
                this.pressed = true;
                return true;
            default:
                return super.handleKey(key);
        }
    }

    public final void onShow() {
        // Clears any press left from before and replaces the wrapper with a new one built from the
        // text.
        this.pressed = false;
        if (this.text != null) {
            this.wrapper = new TextWrapper(this.text, super.paddingX);
        }

    }

    /**
     * Releases the normal and the pressed images, checking each for null first.
     */
    public final void dispose() {
        if (this.centerImage != null) {
            this.centerImage.release();
        }

        if (this.pressedCenterImage != null) {
            this.pressedCenterImage.release();
        }

        if (this.leftImage != null) {
            this.leftImage.release();
        }

        if (this.pressedLeftImage != null) {
            this.pressedLeftImage.release();
        }

    }

    /**
     * Hook for subclasses, called from update while the pressed look is on screen.
     */
    public void onActivate() {}

    public final void update() {
        if (this.pressed) {
            // serviceRepaints makes the pressed look appear before onActivate runs.
            this.screen.repaint();
            this.screen.serviceRepaints();
            long currentTime = System.currentTimeMillis();
            this.onActivate();
            long diff;
            // keep the pressed state visible for at least 300 ms
            if ((diff = System.currentTimeMillis() - currentTime) < 300L) {
                try {
                    // Sleeps only the part of 300 ms that onActivate did not use, so 120 ms of
                    // work leaves 180 ms. An interrupt just ends the wait early.
                    Thread.sleep(300L - diff);
                } catch (InterruptedException ignored) {
                }
            }

            this.pressed = false;
            // The released look is repainted only while the screen reports ready.
            if (this.screen.ready) {
                this.screen.repaint();
                this.screen.serviceRepaints();
            }
        }

    }
}
