/*
 * A horizontal selector widget that shows one item of a string list at a time, centred between two
 * arrows, and cycles the selection with the left and right keys. onShow loads the arrow frames and
 * records their padded size. layout wraps every item to the width left between the arrows and
 * derives the shared height and the widest line. paint draws only the selected item's lines plus
 * the arrows. update animates the arrows while focused, and dispose releases the images, so arrows
 * are drawn again only after another onShow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ChoiceList
    extends Widget {
    /**
     * Item strings in display order; selected indexes both this vector and rows.
     */
    private Vector items;
    /**
     * Height shared by all items: the tallest wrapped item or the padded arrow height, whichever
     * is larger, so switching items never changes the widget's height.
     */
    public int contentHeight;
    /**
     * Widest wrapped line over all items after layout; paint uses it to place both arrows at the
     * same distance from the centre for every item.
     */
    private int maxItemWidth;
    private int arrowFrame;
    private CachedImage[] arrowFrames;
    private CachedImage inactiveArrow;
    /**
     * One wrapped text per item, rebuilt by layout; null until the first layout, which makes paint
     * draw nothing.
     */
    private TextWrapper[] rows;
    private int arrowWidth;
    private int arrowHeight;
    public int selected;
    private int focusedStyle;
    private int unfocusedStyle;
    /**
     * Counts update calls between arrow frame changes.
     */
    private int animTicks;

    public ChoiceList() {
        super(4, 4);
        this.items = new Vector();
        this.contentHeight = 0;
        this.maxItemWidth = 0;
        this.arrowFrame = 0;
        this.arrowWidth = 0;
        this.arrowHeight = 0;
        this.selected = 0;
        this.focusedStyle = 0;
        this.unfocusedStyle = 1;
        this.animTicks = 0;
    }

    public ChoiceList(final String[] items, final String helpText, final int selected) {
        this();
        for (int i = 0; i < items.length; ++i) {
            this.addItem(items[i]);
        }
        this.setHelpText(helpText);
        this.selected = selected;
    }

    public final int getHeight() {
        return this.contentHeight;
    }

    public final void layout() {
        final BitmapFont font = super.font;
        this.contentHeight = 0;
        this.rows = new TextWrapper[this.getItemCount()];
        // The wrap width is the screen width minus one arrow on each side; the field holds it only
        // until it is replaced by the real widest line below.
        this.maxItemWidth = this.screen.getWidth() - 2 * this.arrowWidth;
        int maxItemWidth = 0;
        for (int i = 0; i < this.getItemCount(); ++i) {
            final String item = this.getItem(i);
            this.rows[i] = new TextWrapper(new TextLabel(item), super.paddingX);
            this.rows[i].wrap(this.maxItemWidth, font);
            final TextLabel[] lines = this.rows[i].lines;
            int height;
            // An item's height is its line count times a padded cell, plus one more padding; e.g.
            // cellHeight 10, paddingY 2 and two lines give 12 * 2 + 2 = 26, which is kept if
            // taller than earlier items.
            if ((height = (font.cellHeight + super.paddingY) * lines.length + super.paddingY) > this.contentHeight) {
                this.contentHeight = height;
            }
            for (int j = 0; j < lines.length; ++j) {
                // The height variable is reused here to hold a line's pixel width.
                if ((height = font.labelWidth(lines[j])) > maxItemWidth) {
                    maxItemWidth = height;
                }
            }
        }
        this.maxItemWidth = maxItemWidth;
        // The arrows also bound the height, so a single short line still leaves room for them.
        this.contentHeight = Math.max(this.contentHeight, this.arrowHeight);
    }

    private void addItem(final String s) {
        this.items.addElement(s);
    }

    private String getItem(final int n) {
        return (String)this.items.elementAt(n);
    }

    private int getItemCount() {
        return this.items.size();
    }

    public final void paint(final Graphics graphics, final int n) {
        if (this.rows == null) {
            return;
        }
        final BitmapFont font = super.font;
        int n2;
        // isEnabled always returns true, so the text style depends on focus alone.
        if (super.focused && isEnabled()) {
            n2 = this.focusedStyle;
        }
        else {
            n2 = this.unfocusedStyle;
        }
        final TextLabel[] lines;
        // Vertical offset that centres the selected item inside contentHeight; e.g. contentHeight
        // 30, two lines, cellHeight 10 and paddingY 2 give (30 - 24) / 2 = 3.
        final int n3 = (this.contentHeight - (lines = this.rows[this.selected].lines).length * (font.cellHeight + super.paddingY)) / 2;
        for (int i = 0; i < lines.length; ++i) {
            // Each line is centred horizontally on its own width, so lines of different lengths
            // all stay centred.
            TextDrawer.drawRow(lines[i], font, graphics, (this.screen.getWidth() - font.labelWidth(lines[i])) / 2, super.y + n + n3 + i * (font.cellHeight + super.paddingY) + 1, n2);
        }
        Image image = null;
        // The animated frame is used only while focused with more than one item, otherwise the
        // inactive image; nothing is drawn while arrowFrames is null, before onShow or after
        // dispose.
        if (arrowFrames != null && (image = (super.focused && this.rows.length > 1) ? arrowFrames[this.arrowFrame].getImage() : inactiveArrow.getImage()) != null) {
            // The left arrow is the same image mirrored, right-anchored paddingX to the left of
            // the widest line; the next call places the unmirrored image paddingX to its right,
            // both centred on contentHeight.
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, (this.screen.getWidth() - this.maxItemWidth) / 2 - super.paddingX, super.y + n + this.contentHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, (this.screen.getWidth() - this.maxItemWidth) / 2 + this.maxItemWidth + super.paddingX, super.y + n + this.contentHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    public final void update() {
        // Because of the post-increment, the frame advances on every fourth call while focused:
        // animTicks goes 0, 1, 2, 3 before 3 > 2 passes. This needs arrowFrames filled by onShow.
        if (super.focused && this.animTicks++ > 2) {
            this.arrowFrame = (this.arrowFrame + 1) % arrowFrames.length;
            this.animTicks = 0;
            this.repaint();
        }
    }

    public final void setFocused(final boolean b) {
        super.setFocused(b);
        if (!b) {
            // Leaving focus rewinds the animation so it restarts from the first frame next time.
            this.arrowFrame = 0;
        }
    }

    public final boolean handleKey(final int n) {
        switch (n) {
            case Canvas.LEFT: {
                // Both keys wrap around and are always consumed; with three items, LEFT on index 0
                // selects 2 and RIGHT on 2 selects 0.
                if (this.selected > 0) {
                    --this.selected;
                }
                else {
                    this.selected = this.getItemCount() - 1;
                }
                return true;
            }
            case Canvas.RIGHT: {
                if (this.selected < this.getItemCount() - 1) {
                    ++this.selected;
                }
                else {
                    this.selected = 0;
                }
                return true;
            }
            default: {
                // Other keys go to the Widget base handling.
                return super.handleKey(n);
            }
        }
    }

    private static boolean isEnabled() {
        return true;
    }

    public final void onShow() {
        final Vector<CachedImage> vector = new Vector<CachedImage>();
        // A frame that fails to load throws out of the loop, and the catch keeps the frames loaded
        // so far, so fewer than four may be used.
        try {
            // loads the arrow animation frames 1..4
            int n = 1;
            while (n < 5) {
                final CachedImage e;
                final Image image = (e = new CachedImage("/imgs/arrow_small_" + n++ + ".gpf")).getImage();
                // n has already been incremented here, so n == 2 marks the first frame, which
                // always sets the size; later frames only enlarge it.
                if (image.getWidth() > this.arrowWidth || n == 2) {
                    this.arrowWidth = image.getWidth();
                }
                if (image.getHeight() > this.arrowHeight || n == 2) {
                    this.arrowHeight = image.getHeight();
                }
                vector.addElement(e);
            }
        }
        catch (Exception ex) {}
        if (vector.size() == 0) {
            Log.warning("Can't load arrows", null);
        }
        arrowFrames = new CachedImage[vector.size()];
        vector.copyInto(arrowFrames);
        try {
            CachedImage inactiveArrow;
            // An inactive image kept from an earlier onShow is reused rather than loaded again.
            if (this.inactiveArrow == null) {
                inactiveArrow = new CachedImage("/imgs/arrow_small_inactive_1.gpf");
            }
            else {
                inactiveArrow = this.inactiveArrow;
            }
            final Image image2;
            if ((image2 = inactiveArrow.getImage()).getWidth() > this.arrowWidth) {
                this.arrowWidth = image2.getWidth();
            }
            if (image2.getHeight() > this.arrowHeight) {
                this.arrowHeight = image2.getHeight();
            }
            this.inactiveArrow = inactiveArrow;
        }
        catch (Exception ex2) {
            // If the inactive image cannot be loaded, the first animation frame stands in for it.
            this.inactiveArrow = arrowFrames[0];
        }
        // Padding is added on both sides of the arrow size that layout uses for the wrap width and
        // the minimum height.
        this.arrowHeight += 2 * super.paddingX;
        this.arrowWidth += 2 * super.paddingY;
    }

    public final void dispose() {
        // Releases every cached frame and then the inactive image; both fields end up null.
        if (arrowFrames != null) {
            for (int i = 0; i < arrowFrames.length; ++i) {
                arrowFrames[i].release();
            }
        }
        arrowFrames = null;
        if (inactiveArrow != null) {
            inactiveArrow.release();
            inactiveArrow = null;
        }
    }

    public final void setItems(final String[] array) {
        this.items = new Vector(array.length);
        for (int i = 0; i < array.length; ++i) {
            this.items.addElement(array[i]);
        }
        // The old selection is clamped to the new last index; an empty array leaves selected at
        // -1.
        if (this.selected >= this.items.size()) {
            this.selected = this.items.size() - 1;
        }
        // layout reads the screen's width, so it runs only once the widget has a screen.
        if (this.screen != null) {
            this.layout();
        }
    }
}
