/*
 * Full-screen loading canvas showing a centred background, a localized LOADING title and an
 * optional message with a progress bar beneath it. Callers update it through setMessage and
 * setProgress, each of which triggers a repaint, and call close to release the background image.
 */
package unnamed;

import dare.mobile.Midlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ProgressListener extends Canvas {
    private TextLabel message;
    private TextLabel loadingText;
    public CachedImage background;
    /**
     * -1 means no progress is known; the bar is drawn only when a value is set and a message is
     * present.
     */
    private int progress = -1;
    private BitmapFont titleFont = Midlet.getMenuFont();
    private BitmapFont textFont = Midlet.getSmallFont();
    private LocalizedStrings localizer = null;

    public ProgressListener(CachedImage image, String message) {
        setFullScreenMode(true);
        setMessage(message);
        this.background = image;
        try {
            this.localizer = new LocalizedStrings("loading.");
        }
        catch (IOException e) {
            Log.warning("Localization error at loading screen", e);
        }
        // If the localizer failed to load, localize returns the given default text.
        this.loadingText = new TextLabel(localize("loading.wait", "LOADING..."));
        this.background.getImage();
    }

    public final void setMessage(String text) {
        this.message = text != null ? new TextLabel(text) : null;
        repaint();
    }

    public final void paint(Graphics g) {
        g.drawImage(this.background.getImage(), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        int height = this.textFont.cellHeight + 4;
        int titleHeight = this.titleFont.cellHeight + 4;
        int width = getWidth() - 8;
        // The bar sits two text rows above the bottom, with the title just above it and the
        // message drawn over the bar.
        int y = getHeight() - 2 * height;
        if (this.progress != -1 && this.message != null) {
            g.setColor(16777215);
            g.fillRect((getWidth() - width) / 2, y, width, height);
            g.setColor(10066329);
            // The filled part is the progress percentage of the bar: on a 240 px screen the bar is
            // 232 px wide, and a value of 50 fills 116 px.
            g.fillRect((getWidth() - width) / 2, y, (this.progress * width) / 100, height);
        }
        TextDrawer.drawRow(this.loadingText, this.titleFont, g, (getWidth() - this.titleFont.labelWidth(this.loadingText)) / 2, y - titleHeight, 2);
        if (this.message != null) {
            TextDrawer.drawRow(this.message, this.textFont, g, (getWidth() - this.textFont.labelWidth(this.message)) / 2, y + 2, 0);
        }
    }

    public final void setProgress(int progress) {
        // Repaints only when the value actually changes.
        if (this.progress != progress) {
            this.progress = progress;
            repaint();
        }
    }

    public final String localize(String key, String defaultValue) {
        return this.localizer != null ? this.localizer.getString(key, defaultValue) : defaultValue;
    }

    public final void close() {
        if (this.background != null) {
            this.background.release();
        }
    }
}
