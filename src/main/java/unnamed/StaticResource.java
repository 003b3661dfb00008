/*
 * Tile types are read once from a stream into a static table keyed by type id, then looked up by
 * id when a map is drawn. loadAll clears the table, reads a count and builds one StaticResource
 * per record, refusing a repeated id. Each record names a resource class, whose image holds the
 * tiles of that class side by side. draw copies one tile-sized region of that image, starting at
 * drawX, and getWeight returns the weight the constructor fixes for each class.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a specific type of terrain tile.
 */
public final class StaticResource {
    private int typeId;
    public StaticResourceType resourceClass;
    public byte priority;
    private float weight;
    public short drawX;
    private static Hashtable typesById;
    private static int maxTypeId;

    /**
     * Each record is a header byte, then a size byte from 1 to 255, then that many bytes of
     * payload. The whole payload is read before parsing, so the stream is left at the start of the
     * next record.
     */
    private StaticResource(InputStream stream) throws IOException {
        this.typeId = 0;
        int headerByte = stream.read();
        int dataSize;
        if ((dataSize = stream.read()) <= 0) {
            throw new IOException("Can't read static resource type: bad data size field");
        }

        byte[] data = new byte[dataSize];
        int offset = 0;
        int remaining = dataSize;
        // read may return fewer bytes than asked for, so this loops until the whole payload is in.
        do {
            int count = stream.read(data, offset, remaining);
            remaining -= count;
            offset += count;
        } while (remaining > 0);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        this.typeId = in.readShort();
        if (this.typeId > maxTypeId) {
            maxTypeId = this.typeId;
        }

        short classId = in.readShort();
        this.resourceClass = StaticResourceType.findById(classId);
        if (this.resourceClass == null) {
            throw new IOException(new StringBuffer().append("Bad static resource class id (").append(classId).append(")").toString());
        }

        // Fields present in the data but not used
        in.readUTF();
        in.readShort();
        in.readShort();
        in.read();
        in.read();
        // The byte is in tenths, so 25 gives 2.5, and any value under 10 is raised to 1.0.
        this.weight = (float) (in.read() / 10.0D);
        if (this.weight < 1.0F) {
            this.weight = 1.0F;
        }

        // A byte above 127 turns negative in the cast and is clamped to 0.
        this.priority = (byte) in.read();
        if (this.priority < 0) {
            this.priority = 0;
        }

        // The stored weight is replaced by a fixed value per resource class
        if (this.resourceClass.className.equals("rally")) {
            this.weight = 1.0F;
        } else if (this.resourceClass.className.equals("grass")) {
            this.weight = 1.2F;
        } else {
            this.weight = 0.8F;
        }

        // The stored x offset is scaled to the current layout, so 32 at a scale of 1.5 gives 48.
        this.drawX = (short) ((int) (in.readInt() * Layout.getScale().doubleValue()));
        if (headerByte > 1) {
            return;
        }

        in.close();
    }

    public final String toString() {
        return new StringBuffer().append("Resource type #").append(this.typeId).append(" of class ").append(this.resourceClass).toString();
    }

    public static StaticResource getById(int id) {
        return (StaticResource) typesById.get(new Integer(id));
    }

    public static void loadAll(InputStream stream, ProgressListener listener) throws IOException {
        typesById.clear();
        DataInputStream in = new DataInputStream(stream);
        if (listener != null) {
            listener.setMessage(listener.localize("loading.staticrestypes", "Loading tiles"));
            listener.setProgress(0);
        }

        short count = in.readShort();

        for (int i = 0; i < count; i++) {
            StaticResource type = new StaticResource(in);
            // put returns the earlier entry for the same id, so a duplicate is refused instead of
            // replacing the first one.
            if (typesById.put(new Integer(type.typeId), type) != null) {
                throw new IOException(new StringBuffer().append("Bad static resource type id - already used (").append(type.typeId).append(")").toString());
            }

            if (listener != null) {
                // With 4 records this reports 0, 25, 50 and 75, and the final 100 comes after the
                // loop.
                listener.setProgress(100 * i / count);
            }
        }

        if (listener != null) {
            listener.setProgress(100);
        }

    }

    public static int getCount() {
        return typesById.size();
    }

    public final void draw(Graphics graphics, int x, int y, int transform) {
        graphics.drawRegion(this.resourceClass.getImage(), this.drawX, 0, Layout.getTileWidth(), Layout.getTileHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final double getWeight() {
        return (double) this.weight;
    }

    /**
     * Two types are equal when their ids match. The argument is cast without a check, so it must
     * be a non-null StaticResource.
     */
    public final boolean equals(Object obj) {
        if (this.typeId == ((StaticResource) obj).typeId) {
            return true;
        } else {
            return false;
        }
    }

    public static void clearAll() {
        typesById.clear();
    }

    static {
        typesById = new Hashtable();
        maxTypeId = 0;
    }
}
