/*
 * Base for menu screen items. It holds the font, padding, vertical position, focus and help text,
 * and gives default key handling that moves focus between items through the owning screen.
 * Subclasses supply height, layout and paint, and paint receives an extra vertical offset that is
 * added to y.
 */
package unnamed;

import dare.mobile.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public BitmapFont font = Midlet.getMenuFont();
    public int paddingX;
    public int paddingY;
    public int y;
    public boolean focused = false;
    public TextLabel helpText;
    public MenuScreen screen;
    public Widget parent;
    
    public Widget(int enterX, int enterY) {
        this.paddingX = enterX;
        this.paddingY = enterY;
    }
    
    public abstract int getHeight();
    
    public void onFocusChanged(boolean focused) {}
    
    /**
     * The focus value is copied up the whole parent chain, so every ancestor gets the same value.
     */
    public void setFocused(boolean value) {
        this.focused = value;
        if (this.parent != null) {
            this.parent.setFocused(value);
        }
    }
    
    public final void repaint() {
        this.screen.repaint();
    }
    
    public abstract void layout();
    
    public void update() {}
    
    public abstract void paint(Graphics enterG, int enterY);
    
    /**
     * Down and up are consumed to move focus; other keys return false so the caller can handle
     * them.
     */
    public boolean handleKey(int enterKey) {
        if (enterKey == Canvas.DOWN) {
            this.screen.focusNext(this);
            return true;
        }
        if (enterKey == Canvas.UP) {
            this.screen.focusPrevious(this);
            return true;
        }
        return false;
    }
    
    public boolean isFocusable() {
        return true;
    }
    
    public final void setHelpText(String s) {
        if (s != null) {
            this.helpText = new TextLabel(s);
        } else {
            this.helpText = null;
        }
    }
    
    public void onShow() {}
    
    public void dispose() {}
}
