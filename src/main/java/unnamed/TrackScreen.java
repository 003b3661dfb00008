/*
 * A widget that previews one track from a list as a line drawing with start and finish markers,
 * flanked by arrows, and cycles the shown track with the left and right keys. The caller supplies
 * parallel arrays indexed by track: segment endpoints, horizontal origin, drawing height and start
 * and finish points. onShow loads the arrow frames into static fields shared by every instance,
 * and update animates them while focused. Each selection change calls onSelectionChanged.
 */
package unnamed;

import dare.mobile.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TrackScreen extends Widget
{
    public int index;
    private ResourceDescriptor[] tracks;
    /**
     * Per-track left offset of the drawing; paint mirrors it to place the right arrow.
     */
    private int[] originX;
    private int[] trackHeight;
    /**
     * Per-track segment coordinates: entries i and i+1 are the two ends of one segment.
     */
    private short[][] trackX;
    private short[][] trackY;
    private Point[] startPoints;
    private Point[] finishPoints;
    /**
     * Marker images shared by all instances and created once when the class loads.
     */
    private static CachedImage startImage;
    private static CachedImage finishImage;
    private TextWrapper title;
    private int arrowWidth;
    private int arrowHeight;
    private int animTicks;
    private TrainingScreen trainingScreen;
    private int arrowFrame;
    private BitmapFont menuFont;
    private BitmapFont smallFont;
    /**
     * Arrow frames shared by all instances; each onShow replaces them.
     */
    private static CachedImage[] arrowImages;
    private static CachedImage inactiveArrowImage;

    static {
        TrackScreen.startImage = new CachedImage("/imgs/start.gpf");
        TrackScreen.finishImage = new CachedImage("/imgs/finish.gpf");
    }

    public TrackScreen(final TrainingScreen trainingScreen, final int index, final ResourceDescriptor[] tracks, final short[][] trackX, final short[][] trackY, final int[] originX, final int[] trackHeight, final Point[] startPoints, final Point[] finishPoints) {
        super(4, 4);
        this.index = 0;
        this.arrowWidth = 0;
        this.arrowHeight = 0;
        this.animTicks = 0;
        this.arrowFrame = 0;
        this.menuFont = Midlet.getMenuFont();
        this.smallFont = Midlet.getSmallFont();
        this.index = index;
        this.tracks = tracks;
        this.startPoints = startPoints;
        this.finishPoints = finishPoints;
        this.originX = originX;
        this.trackHeight = trackHeight;
        this.trackX = trackX;
        this.trackY = trackY;
        this.trainingScreen = trainingScreen;
    }

    public final void onShow() {
        final Vector<CachedImage> vector = new Vector<CachedImage>();
        // A frame that fails to load ends the loop, and the frames loaded so far are kept.
        try {
            // loads the arrow animation frames 1..4
            int n = 1;
            while (n < 5) {
                final CachedImage e;
                final Image image = (e = new CachedImage("/imgs/arrow_small_" + n++ + ".gpf")).getImage();
                if (image.getWidth() > this.arrowWidth) {
                    this.arrowWidth = image.getWidth();
                }
                if (image.getHeight() > this.arrowHeight) {
                    this.arrowHeight = image.getHeight();
                }
                vector.addElement(e);
            }
        }
        catch (Exception ex) {}
        if (vector.size() == 0) {
            Log.warning("Can't load arrows", null);
        }
        TrackScreen.arrowImages = new CachedImage[vector.size()];
        vector.copyInto(TrackScreen.arrowImages);
        try {
            CachedImage inactiveArrowImage;
            // An inactive image already loaded by any instance is reused.
            if (TrackScreen.inactiveArrowImage == null) {
                inactiveArrowImage = new CachedImage("/imgs/arrow_small_inactive_1.gpf");
            }
            else {
                inactiveArrowImage = TrackScreen.inactiveArrowImage;
            }
            final Image image2;
            if ((image2 = inactiveArrowImage.getImage()).getWidth() > this.arrowWidth) {
                this.arrowWidth = image2.getWidth();
            }
            if (image2.getHeight() > this.arrowHeight) {
                this.arrowHeight = image2.getHeight();
            }
            TrackScreen.inactiveArrowImage = inactiveArrowImage;
        }
        catch (Exception ex2) {
            // If the inactive image cannot be loaded, the first animation frame is used in its
            // place.
            TrackScreen.inactiveArrowImage = TrackScreen.arrowImages[0];
        }
        // Padding is added on both sides of the arrow size.
        this.arrowHeight += 2 * super.paddingX;
        this.arrowWidth += 2 * super.paddingY;
    }

    public final int getHeight() {
        // The height is fixed at the training screen's height plus 20 pixels, whatever the track.
        return this.trainingScreen.height + 20;
    }

    public final void layout() {
        this.title = new TextWrapper(new TextLabel(this.tracks[this.index].name), super.paddingX);
        // The track name is wrapped to a third of the screen width with the small font.
        this.title.wrap(this.screen.getWidth() / 3, this.smallFont);
    }

    public final void paint(final Graphics graphics, final int n) {
        final int n2 = this.originX[this.index];
        // Centres the drawing vertically: with trainingScreen.height 100 the widget is 120 high,
        // so a track 80 high starts 20 pixels down.
        final int n3 = (this.getHeight() - this.trackHeight[this.index]) / 2;
        final short[] array = this.trackX[this.index];
        final short[] array2 = this.trackY[this.index];
        graphics.setColor(7704213);
        // Each pair of points is one segment, drawn nine times shifted by -1 to 1 in x and y,
        // giving a line about three pixels thick.
        for (int i = 0; i < array.length; i += 2) {
            for (int j = -1; j < 2; ++j) {
                for (int k = -1; k < 2; ++k) {
                    graphics.drawLine(n2 + array[i] + j, super.y + n3 + array2[i] + n + k, n2 + array[i + 1] + j, super.y + n3 + array2[i + 1] + n + k);
                }
            }
        }
        final Point point = this.startPoints[this.index];
        final Point point2 = this.finishPoints[this.index];
        graphics.setColor(8947848);
        // Start and finish each get a 12 by 6 ellipse centred on the point, filled first and then
        // outlined.
        graphics.fillArc(n2 + point.x - 6, super.y + n + n3 + point.y - 3, 12, 6, 0, 360);
        graphics.setColor(13421772);
        graphics.drawArc(n2 + point.x - 6, super.y + n + n3 + point.y - 3, 12, 6, 0, 360);
        graphics.setColor(8947848);
        graphics.fillArc(n2 + point2.x - 6, super.y + n + n3 + point2.y - 3, 12, 6, 0, 360);
        graphics.setColor(13421772);
        graphics.drawArc(n2 + point2.x - 6, super.y + n + n3 + point2.y - 3, 12, 6, 0, 360);
        graphics.drawImage(TrackScreen.finishImage.getImage(), n2 + point2.x, super.y + n + n3 + point2.y, Graphics.BOTTOM | Graphics.LEFT);
        // When start and finish coincide, only the finish image is drawn, so a closed circuit
        // shows a single flag.
        if (!point.equals(point2)) {
            graphics.drawImage(TrackScreen.startImage.getImage(), n2 + point.x, super.y + n + n3 + point.y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        Image image = null;
        // Animated arrows appear only while focused with more than one track; otherwise the
        // inactive image is used.
        if ((image = ((super.focused && this.tracks.length > 1) ? TrackScreen.arrowImages[this.arrowFrame].getImage() : TrackScreen.inactiveArrowImage.getImage())) != null) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, n2 - super.paddingX, super.y + n + this.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
            // The right arrow sits as far from the right edge as the drawing's origin sits from
            // the left, plus paddingX, mirroring the left arrow.
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, this.screen.getWidth() - n2 + super.paddingX, super.y + n + this.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    public final void dispose() {
        // Releases the shared marker images; the static fields keep their CachedImage objects, and
        // the arrow images are left as they are.
        if (TrackScreen.startImage != null) {
            TrackScreen.startImage.release();
        }
        if (TrackScreen.finishImage != null) {
            TrackScreen.finishImage.release();
        }
    }

    public final void update() {
        // Advances on every fourth call while focused, as animTicks counts 0 to 3 before the check
        // passes; this needs onShow to have loaded arrowImages.
        if (super.focused && this.animTicks++ > 2) {
            this.arrowFrame = (this.arrowFrame + 1) % TrackScreen.arrowImages.length;
            this.animTicks = 0;
            this.repaint();
        }
    }

    public final boolean handleKey(final int n) {
        switch (n) {
            case Canvas.LEFT: {
                // Wraps around at both ends; with three tracks, LEFT on 0 gives 2 and RIGHT on 2
                // gives 0.
                if (this.index > 0) {
                    --this.index;
                }
                else {
                    this.index = this.tracks.length - 1;
                }
                // Reports the new index after it has changed.
                this.onSelectionChanged(this.index);
                return true;
            }
            case Canvas.RIGHT: {
                if (this.index < this.tracks.length - 1) {
                    ++this.index;
                }
                else {
                    this.index = 0;
                }
                this.onSelectionChanged(this.index);
                return true;
            }
            default: {
                return super.handleKey(n);
            }
        }
    }

    /**
     * Empty hook called after each LEFT or RIGHT change with the new index; it can be overridden
     * to react to it.
     */
    public void onSelectionChanged(final int n) {
    }
}
