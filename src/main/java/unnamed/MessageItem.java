/*
 * Shows a block of text as a widget. layout wraps the text to the screen width and computes the
 * height, and paint then draws each wrapped line centred horizontally. layout must run before the
 * first paint, because paint reads the wrapped lines that layout creates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Визуальный элемент отображения текстового сообщения.
 */
public final class MessageItem extends Widget {
    private String text = "";
    private Widget next = null;
    private TextWrapper wrapped;
    private int height;
    public MessageItem(String text, Widget next) {
        super(4, 4);
        this.text = text;
        this.next = next;
        // The follow-up widget is linked back to this item as its parent.
        if(next != null)
            next.parent = this;
    }
    public final int getHeight() {
        return this.height;
    }
    public final void layout() {
        this.wrapped = new TextWrapper(new TextLabel(this.text), this.paddingX);
        this.wrapped.wrap(this.screen.getWidth(), this.font);
        // Each line takes one font cell plus padding, with one extra padding below the last line;
        // for example, cellHeight 10, paddingY 4 and three lines give 14*3+4 = 46.
        this.height = (this.font.cellHeight + this.paddingY) * this.wrapped.lines.length + this.paddingY;
    }
    public final void paint(Graphics g, int offsetY) {
        BitmapFont font = this.font;
        // Text is drawn in colour 0 while focused and in colour 1 otherwise.
        int color = this.focused ? 0 : 1;
        if(this.text != null) {
            TextLabel row[] = this.wrapped.lines;
            for(int i = 0; i < row.length; i++) {
                TextDrawer.drawRow(row[i], font, g, (this.screen.getWidth() - this.font.labelWidth(row[i])) / 2, this.y + offsetY + this.paddingY + (this.font.cellHeight + this.paddingY) * i, color);
            }
        }
    }
    public final boolean isFocusable() {
        // Only a message with no follow-up widget can take focus.
        return this.next == null;
    }
}
