/*
 * Holds a list of static resource entries read from a binary stream, each a type with horizontal
 * and vertical flip flags. Also tests whether a point falls inside a diamond-shaped tile.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceList {
    private TaggedValue[] resources = null;
    /**
     * Four-point outline shared by every instance and overwritten on each hitTest call. The static
     * block at the end adds the four points that get() reads.
     */
    private static Polyline rectBuffer = new Polyline();

    public ResourceList(DataInputStream in) throws IOException {
        // Format: one count byte (read() gives 0 to 255), then for each entry a flags byte and a
        // short type id.
        int count = in.read();
        this.resources = new TaggedValue[count];

        for (int i = 0; i < count; ++i) {
            int flags = in.read();
            boolean flipX;
            boolean flipY;
            // Bit 0 of flags sets flipX and bit 1 sets flipY; other bits are ignored, so flags 3
            // sets both.
            flipX = (flags & 1) != 0;
            flipY = (flags & 2) != 0;
            short typeId;
            StaticResource type = StaticResource.getById(typeId = in.readShort());
            // An id that StaticResource does not know aborts the whole read with an IOException.
            if (type == null) {
                throw new IOException(new StringBuffer().append("Bad static resource type id: ").append(typeId).toString());
            }

            this.resources[i] = new TaggedValue(type, flipX, flipY);
        }

    }

    /**
     * Builds a diamond from the tile's bounding box and asks the polyline whether (x, y) lies
     * inside. For a tile at (100, 50) sized 64 by 32, the corners are left (100, 66), top (132,
     * 50), right (164, 66) and bottom (132, 82).
     */
    public final boolean hitTest(int col, int row, int x, int y) {
        Point left = rectBuffer.get(0);
        Point top = rectBuffer.get(1);
        Point right = rectBuffer.get(2);
        Point bottom = rectBuffer.get(3);
        left.x = (short) getTileX(col, row);
        left.y = (short) (getTileY(col, row) + Layout.getTileHeight() / 2);
        top.x = (short) (getTileX(col, row) + Layout.getTileWidth() / 2);
        top.y = (short) getTileY(col, row);
        right.x = (short) (getTileX(col, row) + Layout.getTileWidth());
        right.y = (short) (getTileY(col, row) + Layout.getTileHeight() / 2);
        bottom.x = (short) (getTileX(col, row) + Layout.getTileWidth() / 2);
        bottom.y = (short) (getTileY(col, row) + Layout.getTileHeight());
        return rectBuffer.contains(x, y);
    }

    public final TaggedValue getResource(int index) {
        return this.resources[index];
    }

    public final int getCount() {
        return this.resources.length;
    }

    public static int getTileX(int col, int row) {
        return Layout.tileX(col, row);
    }

    public static int getTileY(int col, int row) {
        return Layout.tileY(col, row);
    }

    /**
     * Lists are equal when they have the same length and each pair of entries at the same index is
     * equal, so order matters.
     */
    public final boolean equals(Object obj) {
        ResourceList other;
        if ((other = (ResourceList) obj).getCount() != this.getCount()) {
            return false;
        } else {
            for (int i = 0; i < this.getCount(); ++i) {
                if (!this.getResource(i).equals(other.getResource(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    static {
        for (int i = 0; i < 4; ++i) {
            rectBuffer.addPoint(0, 0);
        }

    }
}
