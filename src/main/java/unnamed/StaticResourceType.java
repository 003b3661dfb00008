/*
 * Keeps a global registry of static resource classes read from a binary stream, keyed by numeric
 * id, each with a lazily loaded image. load replaces the registry, findById looks entries up, and
 * releaseAll frees every loaded image and empties the registry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class StaticResourceType
{
    private int typeId;
    public String className;
    /**
     * Highest id seen so far; neither load nor releaseAll lowers it.
     */
    private static int maxId;
    private CachedImage image;
    private static Hashtable types;

    static {
        StaticResourceType.types = new Hashtable();
    }

    private StaticResourceType(final int typeId, final String className) {
        this.typeId = typeId;
        this.className = className;
        if (typeId > StaticResourceType.maxId) {
            StaticResourceType.maxId = typeId;
        }
    }

    public static StaticResourceType findById(final int n) {
        return (StaticResourceType)StaticResourceType.types.get(new Integer(n));
    }

    /**
     * Stream format: a short count, then a short id and a UTF class name per entry. The registry
     * is cleared first, so a failure midway leaves only the entries read before it.
     */
    public static void load(final InputStream inputStream, final ProgressListener progressListener) throws IOException {
        StaticResourceType.types.clear();
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        if (progressListener != null) {
            progressListener.setMessage(progressListener.localize("loading.staticresclasses", "Loading tiles classes"));
            progressListener.setProgress(0);
        }
        final int short1 = dataInputStream.readShort();
        for (int i = 0; i < short1; ++i) {
            final int short2;
            if ((short2 = dataInputStream.readShort()) > StaticResourceType.maxId) {
                StaticResourceType.maxId = short2;
            }
            final String utf;
            Log.debug("Class " + (utf = dataInputStream.readUTF()) + " ID is " + short2);
            final StaticResourceType staticResourceType = new StaticResourceType(short2, utf);
            // A repeated id replaces the earlier entry in the table and then aborts the load with
            // an IOException.
            if (StaticResourceType.types.put(new Integer(short2), staticResourceType) != null) {
                throw new IOException("Bad static resource type class id - already used (" + short2 + ")");
            }
            if (progressListener != null) {
                // Progress is reported before the current entry is counted: with 4 entries it
                // reports 0, 25, 50 and 75, then 100 after the loop.
                progressListener.setProgress(100 * i / short1);
            }
        }
        if (progressListener != null) {
            progressListener.setProgress(100);
        }
    }

    public final String toString() {
        return "Static resource class \"" + this.className + "\" id=" + this.typeId;
    }

    /**
     * The image is built on first use from the class name and kept until releaseAll.
     */
    public final Image getImage() {
        if (this.image == null) {
            this.image = new CachedImage("/pkgs/imgs/" + this.className + ".gpf");
        }
        return this.image.getImage();
    }

    public static void releaseAll() {
        final Enumeration elements = StaticResourceType.types.elements();
        while (elements.hasMoreElements()) {
            final StaticResourceType staticResourceType;
            (staticResourceType = (StaticResourceType)elements.nextElement()).releaseImage();
        }
        StaticResourceType.types.clear();
    }

    private void releaseImage() {
        if (this.image != null) {
            this.image.release();
            this.image = null;
        }
    }
}
