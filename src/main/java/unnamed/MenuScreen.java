/*
 * Shows a full-screen list of widgets between a header and a footer; the header holds an optional
 * icon and a wrapped title, and the footer holds soft-key labels, an optional hint line and scroll
 * arrows. layout() places each widget's y below the header, sums contentHeight and sizes the
 * footer, and paint draws each item shifted by scrollY and clipped to the band between header and
 * footer. Selection changes go through select, which scrolls at once, or through
 * moveSelectionUp/Down, which scroll one pixel at a time on a worker thread and set busy so
 * keyPressed ignores keys meanwhile. show loads this screen, unloads the previous MenuScreen and
 * displays this one; when animated, a 50 ms timer updates items, cycles arrow frames and scrolls
 * long hints. Subclasses hook in through onLoad, onUnload, onReload, onAnimate, onLeftSoftKey,
 * onRightSoftKey, onCancel and drawOverlay.
 */
package unnamed;

import dare.mobile.Midlet;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class MenuScreen extends Canvas {
    /**
     * Set true only at the end of loadResources and false in unloadResources; while false, paint
     * draws nothing and the timer task skips its work.
     */
    public boolean ready = false;

    private Vector items = new Vector();
    /**
     * -1 means no selection; addItem selects index 0 when the first item arrives, and clearItems
     * resets this to -1.
     */
    public int selectedIndex = -1;
    /**
     * Added to every widget's laid-out y at paint time; scrollToItem sets it to headerHeight minus
     * an item's y, so it is zero or negative once items lie below the header.
     */
    private int scrollY = 0; // Tracks vertical scroll offset
    /**
     * Computed by layoutContent during layout; zero when there is neither title nor icon.
     */
    private int headerHeight = 0;
    private int footerHeight = 0;
    /**
     * Sum of all item heights, used by paint to decide whether the down arrow is needed.
     */
    private int contentHeight = 0;

    public CachedImage background;
    private TextLabel title;
    public CachedImage icon;
    private TextLabel leftLabel;
    private TextLabel rightLabel;
    /**
     * Holds a single frame after loadResources, so the modulo in tickAnimation keeps arrowFrame at
     * 0.
     */
    private CachedImage[] arrowImages;
    private int arrowFrame = 0;
    private TextLabel currentHint;
    private TextLabel defaultHint;
    /**
     * Anchor values are passed straight to TextDrawer.drawRow for the hint and soft-key labels;
     * setAnchors replaces them.
     */
    private int hintAnchor = 0;
    private int labelAnchor = 2;
    /**
     * Pause counter for the hint marquee: negative values count up as a delay before scrolling,
     * positive values count the wait at the end of a pass.
     */
    private int hintScroll = 0;
    private int hintWidth = 0;
    private int hintX = 0;
    /**
     * True during the 200 ms press feedback; the label is drawn one pixel right and down, and a
     * second press is ignored until it clears.
     */
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    /**
     * Set while a selection-move thread is animating; keyPressed drops every key until the thread
     * clears it.
     */
    public boolean busy = false;
    public MenuScreen parent;

    private BitmapFont smallFont;
    private BitmapFont menuFont;
    private BitmapFont hintFont;
    private int paddingX;
    private int paddingY;
    private int textX;
    private int textY;
    private int iconY;
    private int iconX;
    private int textWidth;
    private boolean imageCentered;
    /**
     * Created here; unloadResources cancels it and sets it to null, and loadResources builds a new
     * one.
     */
    private Timer timer;
    public MIDlet midlet;
    private TextWrapper textBlock;
    private String localePath;
    private LocalizedStrings localizer;
    private boolean animated;
    private int bgColor = 0xFFFFFF;

    /**
     * Only stores arguments and picks fonts, with paddingX 4 and paddingY 6; no images load and no
     * layout runs, so loadResources (via show) and layout() must follow before anything is drawn.
     * A null title or soft-key label leaves the matching TextLabel null, which removes that text
     * from the header or footer.
     */
    public MenuScreen(MIDlet midlet, MenuScreen parent, String title, CachedImage icon, String leftLabel, String rightLabel, CachedImage background, String localePath, boolean imageCentered, boolean animated) {
        this.timer = new Timer();
        this.smallFont = Midlet.getSmallFont();
        this.hintFont = Midlet.getSmallFont();
        this.menuFont = Midlet.getMenuFont();
        // Full-screen mode makes getWidth and getHeight cover the whole display, which every
        // layout calculation relies on.
        this.setFullScreenMode(true);
        this.parent = parent;
        if (title != null) {
            this.title = new TextLabel(title);
        }
        this.animated = animated;
        this.imageCentered = imageCentered;
        this.background = background;
        this.icon = icon;
        if (leftLabel != null) {
            this.leftLabel = new TextLabel(leftLabel);
        }
        if (rightLabel != null) {
            this.rightLabel = new TextLabel(rightLabel);
        }
        this.paddingX = 4;
        this.paddingY = 6;
        this.midlet = midlet;
        this.localePath = localePath;
    }

    public void paint(Graphics g) {
        if (!this.ready) {
            return;
        }

        int imageY;
        int imageX;
        Image backImg = background != null ? background.getImage() : null;
        imageX = 0;
        imageY = 0;

        if (backImg != null) {
            // Centers the background; with imageCentered it also moves with the content. Example:
            // a 176x208 screen and a 176x160 image give imageX 0 and imageY 24 + scrollY.
            imageX = (getWidth() - backImg.getWidth()) / 2;
            imageY = (getHeight() - backImg.getHeight()) / 2 + (imageCentered ? scrollY : 0);
        }

        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        int n;
        if (backImg != null) {
            g.drawImage(backImg, imageX, imageY, Graphics.TOP | Graphics.LEFT);

            // When the image scrolls up, the rows below its bottom edge are filled line by line
            // with a dark color instead of the white background.
            if (imageCentered) {
                g.setColor(0x1E1D1D);
                n = imageY + backImg.getHeight();

                for (; n < this.getHeight(); n++) {
                    g.drawLine(0, n, getWidth(), n);
                }
            }
        }


        // The hook runs after the background and before the items, so anything it draws lies
        // beneath them.
        drawOverlay(g);

        for (int i = 0; i < getItemCount(); i++) {
            Widget item = getItem(i);
            // The clip is reset on each pass because clipRect only narrows the current clip; it is
            // limited to the band between header and footer and then intersected with the item's
            // scrolled rectangle, so no item paints over its neighbours, the header or the footer.
            g.setClip(0, headerHeight, getWidth(), getHeight() - footerHeight - headerHeight);
            g.clipRect(0, item.y + this.scrollY, getWidth(), item.getHeight());
            item.paint(g, this.scrollY);
        }

        // The header is drawn after the items and clipped to its own band.
        g.setClip(0, 0, getWidth(), headerHeight);
        drawContent(g);
        g.setClip(0, 0, getWidth(), getHeight());

        Image arrowImg;
        if (arrowImages != null && (arrowImg = arrowImages[arrowFrame].getImage()) != null) {
            // The up arrow is a mirrored, rotated copy of the image, drawn just above the list
            // while it is scrolled and the first item is not selected.
            if (this.scrollY < 0 && selectedIndex != 0) {
                g.drawRegion(arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), Sprite.TRANS_MIRROR_ROT90, getWidth() / 2, headerHeight - paddingY / 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Example: contentHeight 300, scrollY -40, header 50, screen 208 and footer 30 give
            // 310 > 178, so the down arrow shows unless the last item is selected.
            if (contentHeight + this.scrollY + headerHeight > getHeight() - footerHeight && selectedIndex != getItemCount() - 1) {
                g.drawRegion(arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), Sprite.TRANS_ROT90, getWidth() / 2, getHeight() - footerHeight + paddingY / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // The hint row is drawn only on screens at least 168 pixels tall, at hintX, which
        // scrollHint moves for long hints.
        if (currentHint != null && isTallScreen()) {
            TextDrawer.drawRow(currentHint, hintFont, g, this.hintX, getHeight() - footerHeight + paddingY * 2, this.hintAnchor);
        }

        if (leftLabel != null) {
            // The label baseline sits half a paddingY plus one smallFont cell above the bottom
            // edge; layout sizes the footer with the same smallFont height.
            TextDrawer.drawRow(leftLabel, menuFont, g, this.paddingX + (leftPressed ? 1 : 0), getHeight() - this.paddingY / 2 + (this.leftPressed ? 1 : 0) - smallFont.cellHeight, this.labelAnchor);
        }
        if (rightLabel != null) {
            // Right-aligned by subtracting the label's menuFont width from the right margin.
            TextDrawer.drawRow(rightLabel, menuFont, g, getWidth() - this.paddingX + (rightPressed ? 1 : 0) - menuFont.labelWidth(rightLabel), getHeight() - this.paddingY / 2 + (this.rightPressed ? 1 : 0) - smallFont.cellHeight, this.labelAnchor);
        }
    }

    /**
     * Draws the header icon and each wrapped title line at the positions layoutContent stored;
     * textBlock exists only after layout, so this needs a prior layout whenever a title is set.
     * Line i is centered inside textWidth and placed at textY + i * (cellHeight + paddingY).
     */
    public void drawContent(Graphics g) {
        if (icon != null) {
            g.drawImage(this.icon.getImage(), this.iconX, this.iconY, Graphics.TOP | Graphics.LEFT);
        }

        if (title != null) {
            TextLabel[] lines = textBlock.lines;

            for (int i = 0; i < lines.length; i++) {
                TextLabel line = lines[i];
                TextDrawer.drawRow(line, smallFont, g, textX + (textWidth - smallFont.labelWidth(line)) / 2, this.textY + (smallFont.cellHeight + this.paddingY) * i, 0);
            }
        }
    }

    /**
     * Appends the widget and gives it a back-reference to this screen; the first item added is
     * selected at once, while positions for all items come only from the next layout().
     */
    public final void addItem(Widget w) {
        items.addElement(w);
        w.screen = this;
        if (this.selectedIndex == -1) {
            select(0);
        }
    }

    public final int getItemCount() {
        return items.size();
    }

    public final Widget getItem(int idx) {
        return (Widget) items.elementAt(idx);
    }

    /**
     * Returns -1 when the widget is not in the list; the focus methods then do nothing.
     */
    public final int indexOfItem(Widget w) {
        return items.indexOf(w);
    }

    /**
     * Must run again after items, title, icon, fonts or labels change, since paint, scrolling and
     * visibility tests all use the heights it stores. Items are stacked from the header's bottom
     * edge, the footer is sized from the soft labels and the hint, and the scroll goes back to the
     * top.
     */
    public final void layout() {
        this.headerHeight = 0;

        boolean hasHelpText = false;
        this.headerHeight = layoutContent();

        int paintPosY = this.headerHeight;
        contentHeight = 0;

        for (int i = 0; i < getItemCount(); i++) {
            Widget widget = getItem(i);
            // y is set before widget.layout() so the widget can use its own position while laying
            // out.
            widget.y = paintPosY;
            widget.layout();
            this.contentHeight += widget.getHeight();
            paintPosY += widget.getHeight();

            if (widget.helpText != null) {
                hasHelpText = true;
            }
        }

        this.footerHeight = 0;
        if (this.leftLabel != null || this.rightLabel != null) {
            // Example: with a smallFont cell of 10 and paddingY 6 the soft-key row takes 13
            // pixels; a hint with an 8-pixel cell on a tall screen adds 20 more, for 33.
            this.footerHeight = smallFont.cellHeight + this.paddingY / 2;
        }

        if ((currentHint != null || hasHelpText) && isTallScreen()) {
            this.footerHeight += hintFont.cellHeight + 2 * this.paddingY;
        }

        if (this.footerHeight == 0) {
            // With no footer content, room is still kept for the down arrow; this reads
            // arrowImages, so loadResources must have run before layout.
            this.footerHeight = arrowImages[0].getImage().getWidth() + this.paddingY;
        }

        this.scrollY = 0;
        this.updateHintPosition();
    }

    /**
     * Lays out again only the items from startIndex onward, restacking them after the earlier
     * ones; earlier items keep their y and are not laid out again, but every height still goes
     * into contentHeight. Header, footer and scrollY are left as they are.
     */
    public final void relayoutFrom(int startIndex) {
        int paintPosY = this.headerHeight;
        this.contentHeight = 0;

        for (int i = 0; i < getItemCount(); i++) {
            Widget item = getItem(i);
            if (i >= startIndex) {
                item.y = paintPosY;
                item.layout();
            }
            this.contentHeight += item.getHeight();
            paintPosY += item.getHeight();
        }
    }

    /**
     * Falls back to the default hint when none is set. Example with width 176 and paddingX 4
     * (limit 168): a 120-pixel hint is centered at hintX 28; a 200-pixel hint starts at hintX 4
     * with hintScroll -10, so the marquee waits 10 ticks (500 ms at the 50 ms timer) before
     * moving.
     */
    public final void updateHintPosition() {
        if (currentHint == null) {
            currentHint = defaultHint;
        }
        if (currentHint != null) {
            this.hintWidth = hintFont.labelWidth(currentHint);
            if (this.hintWidth <= getWidth() - 2 * this.paddingX) {
                this.hintX = (getWidth() - hintWidth) / 2;
            } else {
                this.hintX = this.paddingX;
                this.hintScroll = -10;
            }
        }
    }

    public final void setFont(BitmapFont font, boolean applyToItems) {
        setFont(font, applyToItems, true);
    }

    /**
     * Replaces smallFont, which sets title wrapping and footer height, and can push the same font
     * into every item; menuFont and hintFont stay unchanged. With relayout false the stored
     * geometry is stale until layout() runs.
     */
    public final void setFont(BitmapFont font, boolean applyToItems, boolean relayout) {
        this.smallFont = font;
        if (applyToItems) {
            for (int i = 0; i < getItemCount(); i++) {
                Widget widget = getItem(i);
                widget.font = font;
            }
        }

        if (relayout) {
            layout();
        }
    }

    /**
     * Returns the header height (0 when there is neither title nor icon) and stores the icon and
     * text positions. Icon and text are centered together horizontally and each centered
     * vertically. Example: a 32x32 icon gives iconHeight 44 and iconWidth 40; two 10-pixel lines
     * give textHeight 2*16+6 = 38; height = 44+12 = 56; a widest line of 80 gives maxWidth 88,
     * startX (176-88-40)/2 = 24, iconX 28, iconY 12, textX 64, textY 15.
     */
    public int layoutContent() {
        int height = 0;
        if (this.title != null || this.icon != null) {
            int textHeight = 0;
            int maxWidth = 0;

            int iconHeight = 0;
            int iconWidth = 0;
            if (icon != null) {
                iconHeight = this.icon.getImage().getHeight() + 2 * this.paddingY;
                iconWidth = this.icon.getImage().getWidth() + 2 * this.paddingX;
            }

            if (title != null) {
                textBlock = new TextWrapper(title, paddingX);
                // The title wraps to the screen width minus the icon's space and both side
                // paddings.
                textBlock.wrap(getWidth() - iconWidth - 2 * paddingX, smallFont);
                TextLabel[] lines = textBlock.lines;

                for (int i = 0; i < lines.length; i++) {
                    int width = smallFont.labelWidth(lines[i]) + 2 * paddingX;
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                }

                textHeight = lines.length * (smallFont.cellHeight + paddingY) + paddingY;
            }

            height = Math.max(textHeight, iconHeight) + 2 * this.paddingY;
            int startX = (getWidth() - maxWidth - iconWidth) / 2;

            this.iconX = startX + this.paddingX;
            this.iconY = (height - iconHeight) / 2 + this.paddingY;
            this.textX = startX + iconWidth;
            this.textY = (height - textHeight) / 2 + this.paddingY;
            this.textWidth = maxWidth;
        }

        return height;
    }

    /**
     * Repeats go through the same path as presses, so holding a direction keeps moving the
     * selection.
     */
    public void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * Each press triggers at most one action, in this order: while busy, nothing; the selected
     * widget may consume the game action; then the left soft key or FIRE, the right soft key, and
     * finally the cancel key.
     */
    public void keyPressed(int key) {
        if (this.busy) {
            return;
        }

        int action = getGameAction(key);
        if (selectedIndex != -1 && selectedIndex < items.size()) {
            Widget item = (getItem(selectedIndex));
            if (item.handleKey(action)) {
                return;
            }
        }

        if ((key == SaveStorage.leftSoftKey || action == FIRE) && !leftPressed && leftLabel != null && !leftLabel.equals("")) {
            // The worker thread shows the pressed state for 200 ms, then calls the handler off the
            // event thread and clears the state; leftPressed blocks a second trigger while the
            // thread runs.
            Thread t = new Thread() {
                public final void run() {
                    leftPressed = true;
                    repaint();

                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) { }

                    MenuScreen.this.onLeftSoftKey();
                    leftPressed = false;
                    repaint();
                }
            };
            t.start();
            return;
        }

        if (key == SaveStorage.rightSoftKey && !rightPressed && rightLabel != null && !rightLabel.equals("")) {
            Thread t = new Thread() {
                public final void run() {
                    rightPressed = true;
                    repaint();

                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) { }

                    MenuScreen.this.onRightSoftKey();
                    rightPressed = false;
                    repaint();
                }
            };
            t.start();
            return;
        }

        // Cancel fires only when neither soft-key thread is mid-press.
        if (key == SaveStorage.noKey & !leftPressed && !rightPressed) {
            onCancel();
            return;
        }
    }

    /**
     * Moves to the next focusable item after current, with the animated move; does nothing if
     * current is not in the list or no later focusable item exists.
     */
    public final void focusNext(Widget current) {
        int index = indexOfItem(current);
        if (index != -1) {
            index++;

            // Skip non-focusable items
            while (index < getItemCount() && !getItem(index).isFocusable()) {
                index++;
            }

            if (index < getItemCount()) {
                moveSelectionDown(index);
            }
        }
    }

    /**
     * Mirror of focusNext, moving toward the top of the list.
     */
    public final void focusPrevious(Widget current) {
        int index = indexOfItem(current);
        if (index != -1) {
            // Move to previous index
            index--;

            // Skip non-focusable items
            while (index >= 0 && !getItem(index).isFocusable()) {
                index--;
            }

            // Only move selection if a valid index was found
            if (index >= 0) {
                moveSelectionUp(index);
            }
        }
    }

    /**
     * Unfocuses the old item, focuses the new one and jumps the scroll at once without animation,
     * then shows the item's helpText or restores the default hint. Passing -1 only clears the
     * selection and repaints. The default is set again only when it is not already current, so
     * updateHintPosition does not restart the marquee needlessly.
     */
    public final void select(int index) {
        if (this.selectedIndex != -1) {
            this.getItem(this.selectedIndex).onFocusChanged(false);
            this.getItem(this.selectedIndex).setFocused(false);
        }

        this.selectedIndex = index;
        if (this.selectedIndex != -1) {
            Widget widget = (Widget) this.getItem(this.selectedIndex);
            widget.onFocusChanged(true);
            widget.setFocused(true
            );
            this.scrollToItem(this.selectedIndex, true);
            if (widget.helpText != null) {
                this.setHintLabel(widget.helpText, true);
            } else if (defaultHint != this.currentHint) {
                this.setHintLabel(this.defaultHint, true);
            }
        }

        this.repaint();
    }

    /**
     * Scrolls so the item lies fully in the band between header and footer, where possible with
     * one neighbour of context. With checkBottom the neighbour above or below is aligned instead,
     * then one call without checkBottom makes sure the target itself is still in view.
     */
    public final void scrollToItem(int index, boolean checkBottom) {
        Widget item = getItem(index);

        if (item.y + this.scrollY <= this.headerHeight + 1) {
            // Item is partially above the visible area or at the edge
            if (checkBottom && index > 0) {
                item = getItem(index - 1); // Scroll to reveal the item above
            }
            this.scrollY = this.headerHeight - item.y;
            if (checkBottom) {
                scrollToItem(index, false); // Recheck with scrolled view
            }
        } else if (item.y + this.scrollY + item.getHeight() >= this.getHeight() - this.footerHeight - 1) {
            // Item is partially below the visible area or at the edge
            int bottomLimit = this.getHeight() - this.footerHeight - item.getHeight();
            if (checkBottom && index < this.getItemCount() - 1) {
                item = this.getItem(index + 1); // Scroll to reveal the item below
            }
            this.scrollY = bottomLimit - item.y;
            if (checkBottom) {
                scrollToItem(index, false); // Recheck with scrolled view
            }
        }
    }

    /**
     * Marquee step run on each timer tick: while the hint's right end is past the right margin, it
     * either counts the negative pause up to 0 or moves one pixel left. Once the end fits,
     * hintScroll counts up from 0 and on the 22nd tick the hint snaps back to paddingX with a
     * pause of -20.
     */
    private void scrollHint() {
        if (this.hintX + this.hintWidth >= this.getWidth() - this.paddingX) {
            if (this.hintScroll >= 0) {
                this.hintX--;
            } else {
                ++this.hintScroll;
            }
        } else {
            if (this.hintScroll++ > 20) {
                this.hintX = this.paddingX;
                this.hintScroll = -20;
            }
        }
    }

    /**
     * Runs on the timer thread every 50 ms; serviceRepaints first flushes any pending paint so
     * frames don't pile up, and all work here happens only while arrowImages exists, that is
     * between loadResources and unloadResources.
     */
    private void tickAnimation() {
        serviceRepaints();
        if (arrowImages != null) {
            arrowFrame = (arrowFrame + 1) % arrowImages.length;
            if (currentHint != null && this.hintWidth > getWidth() - 2 * this.paddingX) {
                this.scrollHint();
            }

            onAnimate();

            this.repaint();
        }
    }

    /**
     * Called from the timer thread on each tick before the repaint, only on animated screens that
     * are loaded.
     */
    public void onAnimate() {
    }

    /**
     * Replaces the header text and icon; with layout false, the old header height and textBlock
     * stay in use until the next layout().
     */
    public final void setTitle(String title, CachedImage icon, boolean layout) {
        this.title = title != null ? new TextLabel(title) : null;
        this.icon = icon;
        if (layout) {
            this.layout();
        }
    }

    /**
     * The new default shows at once only when no hint is current; otherwise it shows the next time
     * a selection lands on an item without helpText. hintX and hintWidth are not recomputed here.
     */
    public final void setDefaultHint(String label) {
        if (label != null) {
            this.defaultHint = new TextLabel(label);
        } else {
            this.defaultHint = null;
        }

        if (this.currentHint == null) {
            this.currentHint = this.defaultHint;
        }
    }

    public final void setDefaultHintLabel(TextLabel label) {
        this.defaultHint = label;
        if (this.currentHint == null) {
            this.currentHint = this.defaultHint;
        }
    }

    /**
     * Sets the hint shown in the footer; with updatePosition, its width and start position are
     * recomputed, and a null label falls back to the default hint there.
     */
    public final void setHintLabel(TextLabel label, boolean updatePosition) {
        if (this.currentHint == null && label != null) {
            this.currentHint = label;
            if (updatePosition) {
                this.updateHintPosition();
            }
        } else {
            this.currentHint = label;
            if (updatePosition) {
                this.updateHintPosition();
            }
        }
    }

    /**
     * Returns defaultValue when no strings are loaded: before loadResources, after
     * unloadResources, or when there is no locale path.
     */
    public final String localize(String key, String defaultValue) {
        return localizer == null ? defaultValue : localizer.getString(key, defaultValue);
    }

    /**
     * Does not run layout, so a screen that had no soft labels keeps its old footer height until
     * layout() runs.
     */
    public final void setLeftLabel(String label) {
        this.leftLabel = label != null ? new TextLabel(label) : null;
    }

    public final void setRightLabel(String label) {
        this.rightLabel = label != null ? new TextLabel(label) : null;
    }

    /**
     * The hint row and the space kept for it exist only at 168 pixels or taller.
     */
    public final boolean isTallScreen() {
        return getHeight() >= 168;
    }

    /**
     * Runs on the soft-key worker thread after the 200 ms press feedback; FIRE also triggers it
     * when the selected widget does not consume that key.
     */
    public void onLeftSoftKey() {
    }

    public void onRightSoftKey() {
    }

    /**
     * Empties the list and resets the selection, so the next addItem selects its item again;
     * contentHeight and scrollY keep their old values until layout() runs.
     */
    public final void clearItems() {
        this.selectedIndex = -1;
        items.removeAllElements();
    }

    /**
     * Strings are loaded again on every call; an IOException is logged and leaves the previous
     * localizer. The rest runs once per loaded period: the arrow image is loaded now rather than
     * at first paint, items get onShow, onLoad runs, and the 50 ms tick is scheduled on animated
     * screens. ready is set last so paint and the tick wait until all of this exists.
     */
    public final void loadResources() {
        try {
            if (localePath != null) {
                localizer = new LocalizedStrings(localePath);
            } else {
                localizer = null;
            }
        } catch (IOException e) {
            Log.warning("Localization error", e);
        }

        if (!ready) {
            arrowImages = new CachedImage[1];
            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = new CachedImage("/imgs/arrow.gpf");
                arrowImages[i].getImage();
            }

            for (int i = 0; i < getItemCount(); i++) {
                Widget widget = (getItem(i));
                widget.onShow();
            }

            onLoad();
            // A new Timer is needed after unloadResources, because it sets the field to null and a
            // cancelled java.util.Timer cannot schedule further tasks.
            if (timer == null) {
                timer = new Timer();
            }
            TimerTask timerTask = new TimerTask() {
                public final void run() {
                    if (MenuScreen.this.ready) {
                        for (int i = 0; i < MenuScreen.this.getItemCount(); i++) {
                            Widget items = MenuScreen.this.getItem(i);
                            items.update();
                        }
                        MenuScreen.this.tickAnimation();
                    }
                }
            };
            if (animated) {
                timer.schedule(timerTask, 0L, 50L);
            }

            ready = true;
        }
    }

    /**
     * Undoes loadResources only when loaded. The timer is cancelled first so no tick touches
     * arrowImages after they are set to null; images are released, items disposed and onUnload
     * called. Items stay in the list, so a later loadResources calls onShow on them again.
     */
    public final void unloadResources() {
        if (ready) {
            timer.cancel();
            timer = null;
            serviceRepaints();
            ready = false;

            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i].release();
                arrowImages[i] = null;
            }

            arrowImages = null;
            localizer = null;

            if (background != null) {
                background.release();
            }

            if (icon != null) {
                icon.release();
            }

            for (int i = 0; i < getItemCount(); i++) {
                (getItem(i)).dispose();
            }

            onUnload();
            System.gc();
        }
    }

    public void onLoad() {
    }

    public void onUnload() {
    }

    /**
     * Acts only when the current selection is above index 0. The worker thread moves the index and
     * calls onFocusChanged(true) at once, but setFocused(true) and the hint update wait until
     * scrolling ends; busy blocks keys until then.
     */
    public final void moveSelectionUp(final int newIndex) {
        if (this.selectedIndex > 0) {
            this.busy = true;
            // Start a new thread to handle the scrolling
            Thread thread = new Thread() {
                public final void run() {
                    MenuScreen.this.getItem(MenuScreen.this.selectedIndex).onFocusChanged(false);
                    MenuScreen.this.getItem(MenuScreen.this.selectedIndex).setFocused(false);
                    MenuScreen.this.selectedIndex = newIndex;
                    MenuScreen.this.getItem(MenuScreen.this.selectedIndex).onFocusChanged(true);

                    Widget item;
                    Widget parent;
                    // When the new item has a parent widget, visibility is tested on the parent's
                    // index instead of its own.
                    int parentIndex = (parent = (item = MenuScreen.this.getItem(MenuScreen.this.selectedIndex)).parent) != null ? MenuScreen.this.indexOfItem(parent) : -1;

                    // scrollY grows one pixel per pass with a repaint, stopping once the tested
                    // item is fully visible or when the selected item's bottom would pass the
                    // footer line.
                    while (!MenuScreen.this.isItemVisible(parent != null ? parentIndex : MenuScreen.this.selectedIndex)
                            && item.y + MenuScreen.this.scrollY + item.getHeight() <= MenuScreen.this.getHeight() - MenuScreen.this.footerHeight) {
                        MenuScreen.this.scrollY++;
                        MenuScreen.this.repaint();
                    }

                    MenuScreen.this.getItem(MenuScreen.this.selectedIndex).setFocused(true);
                    if (MenuScreen.this.getItem(MenuScreen.this.selectedIndex).helpText != null) {
                        MenuScreen.this.setHintLabel(MenuScreen.this.getItem(MenuScreen.this.selectedIndex).helpText, true);
                    } else if (MenuScreen.this.defaultHint != MenuScreen.this.currentHint) {
                        MenuScreen.this.setHintLabel(MenuScreen.this.defaultHint, true);
                    }

                    MenuScreen.this.busy = false;
                    MenuScreen.this.repaint();
                }

            };
            // Start the thread to handle the scrolling
            thread.start();
        }
    }

    /**
     * Acts only when an item is selected and it is not the last one. The worker thread lowers
     * scrollY one pixel at a time until the new item is fully visible, stopping if its top would
     * pass above the header line.
     */
    public final void moveSelectionDown(final int newIndex) {
        if (selectedIndex != -1 && selectedIndex < items.size() - 1) {
            this.busy = true;
            // Start a new thread to handle the scrolling
            Thread thread = new Thread() {
                public final void run() {
                    MenuScreen.this.getItem(MenuScreen.this.selectedIndex).onFocusChanged(false);
                    MenuScreen.this.getItem(MenuScreen.this.selectedIndex).setFocused(false);
                    MenuScreen.this.selectedIndex = newIndex;
                    MenuScreen.this.getItem(MenuScreen.this.selectedIndex).onFocusChanged(true);

                    Widget item = MenuScreen.this.getItem(MenuScreen.this.selectedIndex);

                    while (!MenuScreen.this.isItemVisible(MenuScreen.this.selectedIndex) && item.y + MenuScreen.this.scrollY >= MenuScreen.this.headerHeight) {
                        MenuScreen.this.scrollY--;
                        MenuScreen.this.repaint();
                    }

                    MenuScreen.this.getItem(MenuScreen.this.selectedIndex).setFocused(true);
                    if (MenuScreen.this.getItem(MenuScreen.this.selectedIndex).helpText != null) {
                        MenuScreen.this.setHintLabel(MenuScreen.this.getItem(MenuScreen.this.selectedIndex).helpText, true);
                    } else if (MenuScreen.this.defaultHint != MenuScreen.this.currentHint) {
                        MenuScreen.this.setHintLabel(MenuScreen.this.defaultHint, true);
                    }

                    MenuScreen.this.busy = false;
                    MenuScreen.this.repaint();
                }

            };
            // Start the thread to handle the scrolling
            thread.start();
        }
    }

    // Helper method to check if an item is fully visible in the viewport
    public final boolean isItemVisible(int index) {
        // Example: header 50, footer 30 and screen 208 give a visible band of 50 to 178; an item
        // at y 160, 20 high, with scrollY 0 ends at 180, so it is not visible.
        Widget item = (getItem(index));
        return item.y + this.scrollY >= this.headerHeight && item.y + this.scrollY + item.getHeight() <= this.getHeight() - this.footerHeight;
    }

    /**
     * Called when the cancel key is pressed while the selected widget does not consume it and no
     * soft-key press is in progress.
     */
    public void onCancel() {
    }

    /**
     * Loads this screen's resources, unloads the current MenuScreen, and only then makes this
     * screen current. No layout runs here.
     */
    public final void show() {
        loadResources();
        Display display;
        Displayable displayable;
        if ((displayable = (display = Display.getDisplay(midlet)).getCurrent()) != null) {
            if (displayable instanceof MenuScreen) {
                ((MenuScreen) displayable).unloadResources();
            }
        }

        display.setCurrent(this);
    }

    /**
     * Loads the strings again, runs onReload, then loadResources (which sets localizer again and,
     * if already loaded, does nothing more), layout and select on the same index to restore focus,
     * scroll and hint. Any exception is logged and passed to Midlet.fatalError with its class and
     * message.
     */
    public final void reload() {
        try {
            if (localePath != null) {
                localizer = new LocalizedStrings(localePath);
            } else {
                localizer = null;
            }
            onReload();
            loadResources();
            layout();
            select(selectedIndex);
        } catch (Exception e) {
            Log.error("Localization or update screen error", e);
            Midlet.fatalError(e.getClass() + " " + e.getMessage());
        }
    }

    public void onReload() {
    }

    public final void setAnchors(int hintAnchor, int labelAnchor) {
        this.hintAnchor = hintAnchor;
        this.labelAnchor = labelAnchor;
    }

    /**
     * Hook drawn after the background and before the items, before paint sets any clip of its own.
     */
    public void drawOverlay(Graphics g) {
    }
}
