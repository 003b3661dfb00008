/*
 * Cached image that cuts one frame out of a horizontal strip: frame n is the full-height column
 * starting at x = n * frameWidth, so frame 3 of 16 px frames starts at x 48.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageSlice extends CachedImage {
    private CachedImage source;
    private short frameWidth;
    private byte frameIndex;

    public ImageSlice(CachedImage source, int frameWidth, int frameIndex) {
        this.source = source;
        this.frameWidth = (short) frameWidth;
        this.frameIndex = (byte) frameIndex;
    }

    public final Image readImage(int i, int memSize) {
        Image image = this.source.getImage();
        computeMemorySize(this.frameWidth, image.getHeight(), 32);
        // A size request of zero means the slice's own computed size is used when freeing memory
        // before the frame is created.
        if (memSize == 0) {
            memSize = memorySize;
        }
        ensureFreeMemory(memSize, memoryLimit);
        return Image.createImage(image, this.frameIndex * this.frameWidth, 0, this.frameWidth, image.getHeight(), 0);
    }
}
