/*
 * Lazily loads one image out of a packed resource file and keeps each loaded instance in a static
 * least-recently-used cache, bounded by an estimated byte budget. loadImage stamps the instance
 * with a global use counter and returns the image if it is already loaded. Otherwise readImage
 * parses the file's header table, evicts the oldest cache entries through ensureFreeMemory until
 * the image's estimated size fits under memoryLimit, and decodes the image, after which the
 * instance is registered with addEntry. Evicting or releasing an entry drops its Image, so the
 * next call reads it again. Static helpers test pixel opacity under mirroring, as
 * TileMap.findObjectAt uses for hit tests.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CachedImage {

    /**
     * Set by the static initializer when the platform string names an emulator; it selects the
     * row-reading branch of isSolidAt.
     */
    private static boolean isEmulator = false;
    /**
     * Null until loaded; removeEntry and clearAll set it back to null so that the next loadImage
     * re-reads the file.
     */
    public Image image;
    /**
     * Estimated bytes for the image, set by computeMemorySize from the header entry; it is added
     * to totalMemory when the instance enters the cache and subtracted when it leaves.
     */
    public int memorySize = 0;

    public CachedImage() {
    }

    /**
     * The name is the resource path that readImage opens with getResourceAsStream; the no-argument
     * constructor leaves it null.
     */
    public CachedImage(String fileName) {
        if (fileName == null) {
            throw new IllegalArgumentException("Empty file name");
        }
        this.fileName = fileName;
    }

    /**
     * Both getImage overloads load entry 0 of the file; loadImage does not use its flags argument.
     */
    public final Image getImage() {
        return loadImage( 0, 0 );
    }

    public final Image getImage( int flags ) {
        return loadImage( 0, flags );
    }

    /**
     * Returns the cached image or reads entry index of the file, and on any failure logs and
     * returns null instead of throwing. Each call counts as a use, so the instance becomes the
     * newest for eviction even when its image is already loaded.
     */
    public final Image loadImage( int index, int flags ) {
        // The counter is about to overflow, so renumber compacts every stamp to 0..n-1 in the same
        // order, which keeps least-recent comparisons valid.
        if ( useCounter == Integer.MAX_VALUE ) {
            renumber();
        }

        lastUsed = useCounter++;

        if ( image != null ) {
            return image;
        }

        try {
            int retry = 0;
            while ( (image == null) ) {
                try {
                    // readImage always gets 0 here, so it reserves exactly the image's own
                    // estimated size.
                    image = readImage( index, 0 );
                }
                catch ( OutOfMemoryError ex ) {
                    // With under 100000 bytes cached there is little to evict, so the error goes
                    // to the outer catch, which logs it and returns null.
                    if ( totalMemory < 100000 ) {
                        throw ex;
                    }

                    // Lowering the static limit to just above the current total makes the retry's
                    // ensureFreeMemory evict until the image fits, and the lowered limit stays for
                    // later loads. Example: a total of 300000 and an image of 20000 give a limit
                    // of 301000, so entries are evicted until the total is at most 281000.
                    memoryLimit = totalMemory + 1000;

                    Log.warning( "Processing out of memory error", null );
                }
                catch ( IOException ex ) {
                    // a retry after a try that freed nothing fails the same way (a missing file, a bad index)
                    if ( totalMemory < 100000 || memoryLimit == totalMemory + 1000 ) {
                        throw ex;
                    }

                    memoryLimit = totalMemory + 1000;

                    Log.warning( "Processing IOexception", ex );
                }
            }

            // Only a successful read reaches here, so a failed load never registers the instance
            // or adds to totalMemory.
            addEntry( this );
            return image;
        }
        catch ( Throwable ex ) {
            // An OutOfMemoryError is not an Exception, so it is logged without a throwable.
            Log.error( "Can't load image from file: " + fileName + "(" + ex.getClass() + " with message " + ex.getMessage() + ")", ex instanceof Exception ? ((Exception) ex) : null );
            return null;
        }
    }

    /**
     * File layout: three skipped bytes, a one-byte image count, then a 13-byte entry per image
     * (16-bit width and height, 8-bit depth, 32-bit offset and length, all big-endian), then the
     * image data. A non-zero flags value is used as the byte count to reserve in place of the
     * image's estimate.
     */
    public Image readImage( int index, int flags ) throws IOException {
        InputStream in = getClass().getResourceAsStream( fileName );

        if ( in == null ) {
            throw new IOException( "File not found: " + fileName );
        }

        for ( int i = 0; i < 3; i++ ) {
            in.read();
        }

        final int count = in.read();

        // Header table: width, height, bit depth, data offset and data length of each image
        int fileOffset = 0;
        int imageLength = 0;
        int depth = 0;
        int width = 0;
        int height = 0;

        // Every entry is read even after a match, so the stream ends up right after the table.
        // Example: with 5 images the table ends 4 + 5 * 13 = 69 bytes into the file.
        for ( int i = 0; i < count; i++ ) {
            int entryWidth = in.read() << 8 | in.read();
            int entryHeight = in.read() << 8 | in.read();
            int entryDepth = in.read();
            int offset = in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
            int length = in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
            if ( i == index ) {
                fileOffset = offset;
                imageLength = length;
                width = entryWidth;
                height = entryHeight;
                depth = entryDepth;
            }
        }

        // A zero length, from an index not below count or from a zero-length entry, means no
        // image; the stream is closed before throwing.
        if ( imageLength == 0 ) {
            in.close();
            throw new IOException( "Bad image index" );
        }

        computeMemorySize( width, height, depth );

        if ( flags == 0  ) {
            flags = memorySize;
        }

        // Evicting happens before decoding so that the decoder has room; any evicted image is
        // re-read on its next loadImage.
        ensureFreeMemory( flags,  memoryLimit );

        // The offset counts from the end of the header table, since the stream already stands
        // there.
        int offset = fileOffset;

        // skip may consume fewer bytes than asked, so it is called until the whole offset is used
        // up.
        while ( offset > 0 ) {
            offset -= in.skip( offset );
        }

        Image img = null;

        try {
            img = Image.createImage( in );
        }
        catch ( IOException e ) {
            throw new IOException( "Can't load image from file " + fileName );
        }
        finally {
            try {
                in.close();
            }
            catch ( IOException unused ) {
            }
        }

        return img;
    }

    /**
     * One byte per pixel up to 8 bits per pixel, four bytes per pixel above that. Example: 64x32
     * at 8 bits gives 2048, and at 16 bits 8192.
     */
    public final void computeMemorySize( int width, int height, int bitsPerPixel ) {
        memorySize = bitsPerPixel <= 8 ? (width * height) : (4 * width * height);
    }

    public String fileName;

    /**
     * X alone gives TRANS_MIRROR, Y alone gives TRANS_MIRROR_ROT180 (a horizontal mirror plus a
     * half turn is a vertical flip), and both give TRANS_ROT180.
     */
    public static int encodeFlags( boolean flipX, boolean flipY ) {
        if ( flipX ) {
            if ( flipY ) {
                return Sprite.TRANS_ROT180;
            }
            else {
                return Sprite.TRANS_MIRROR;
            }
        }
        else {
            if ( flipY ) {
                return Sprite.TRANS_MIRROR_ROT180;
            }
            else {
                return Sprite.TRANS_NONE;
            }
        }
    }

    /**
     * Tells whether the pixel at (x, y), as drawn with the given mirroring, has non-zero alpha; a
     * null image and points outside the image count as empty.
     */
    public static boolean isSolidAt( Image image, int x, int y, boolean flipX, boolean flipY ) {
        if ( image == null ) {
            return false;
        }

        // Mirroring maps the query point back into the stored image. Example: width 16 and x 3
        // give 12.
        if ( flipX ) {
            x = image.getWidth() - 1 - x;
        }
        if ( flipY ) {
            y = image.getHeight() - 1 - y;
        }

        if ( x < 0 || x >= image.getWidth() || y < 0 || y >= image.getHeight() ) {
            return false;
        }

        // The emulator buffer holds 4096 ints, so this branch needs images no wider than that.
        if ( isEmulator ) {
            // On emulators the whole row is read and the pixel is taken from it
            image.getRGB( pixelBuffer, 0, image.getWidth(), 0, y, image.getWidth(), 1 );

            return !isTransparent( pixelBuffer[x] );
        }
        else {
            // Devices read only the one pixel into the one-int buffer. pixelBuffer is static, so
            // every caller shares it.
            image.getRGB( pixelBuffer, 0, image.getWidth(), x, y, 1, 1 );

            return !isTransparent( pixelBuffer[0] );
        }
    }

    /**
     * Only a zero alpha byte counts as transparent; alpha 0x01 already counts as solid.
     */
    public static boolean isTransparent( int color ) {
        return (color & 0xff000000) == 0;
    }

    /**
     * Removes this instance from the cache if it is there, which drops its image and its memory
     * share; an instance that is not cached is left as it is.
     */
    public final void release() {
        for ( int i = 0; i < entryCount; i++ ) {
            CachedImage e;
            if ( ((e = entries[i]) == this) ) {
                removeEntry( i );
                return;
            }
        }
    }

    /**
     * Cached instances in insertion order in slots 0..entryCount-1; the cache operations lock on
     * this array.
     */
    private static CachedImage[] entries;
    private static int entryCount;
    /**
     * Sum of memorySize over the cached entries, compared against memoryLimit.
     */
    private static int totalMemory;
    private static int useCounter;
    /**
     * Stamp from useCounter at the last loadImage; a smaller value means longer unused.
     */
    private int lastUsed;

    /**
     * Byte budget for cached images; loadImage lowers it after a failed read.
     */
    public static int memoryLimit = 5000000;

    /**
     * Sorting first and then numbering by position keeps every entry's relative age. Example:
     * stamps 40, 7 and 90 become 1, 0 and 2, and the counter restarts at 3.
     */
    private static void renumber() {
        synchronized ( entries ) {
            sortByUseCount();

            for ( int i = 0; i < entryCount; i++ ) {
                entries[i].lastUsed = i;
            }

            useCounter = entryCount;
        }
    }

    /**
     * When full, the array grows by 32 slots and the old entries are copied over; the entry is
     * then appended and its size added to totalMemory.
     */
    private static void addEntry( CachedImage entry ) {
        synchronized ( entries ) {
            if ( entryCount >= entries.length ) {
                CachedImage[] newEntries = new CachedImage[entries.length + 32];

                for ( int i = 0; i < entries.length; i++ ) {
                    newEntries[i] = entries[i];
                }

                entries = newEntries;
            }

            entries[entryCount++] = entry;
            totalMemory += entry.memorySize;
        }
    }

    /**
     * Strict comparison sends ties to the lowest slot, which is the earliest added; -1 means the
     * cache is empty.
     */
    private static int findLeastUsed() {
        if ( entryCount > 0 ) {
            int minIndex = 0;
            int minUseIndex = entries[0].lastUsed;

            for ( int i = 1; i < entryCount; i++ ) {
                int value;
                if ( ((value = entries[i].lastUsed) < minUseIndex) ) {
                    minUseIndex = value;
                    minIndex = i;
                }
            }

            return minIndex;
        }
        else {
            return -1;
        }
    }

    private static void evictLeastUsed() {
        synchronized ( entries ) {
            int index;
            if ( ((index = findLeastUsed()) != -1) ) {
                removeEntry( index );
            }

        }

    }

    /**
     * Out-of-range indices are ignored. Later entries shift down one slot to keep insertion order,
     * the freed last slot is nulled, and the entry's image is dropped.
     */
    private static void removeEntry( int index ) {
        synchronized ( entries ) {
            if ( entryCount <= 0 || index >= entryCount ) {
                return;
            }

            CachedImage entry = entries[index];
            int lastIndex = entryCount - 1;

            for ( int i = index; i < lastIndex; i++ ) {
                entries[i] = entries[i + 1];
            }

            totalMemory -= entry.memorySize;
            entry.image = null;
            entries[--entryCount] = null;
        }

    }

    /**
     * Bubble sort, ascending by lastUsed; passes over the full range repeat until one makes no
     * swap.
     */
    private static void sortByUseCount() {
        synchronized ( entries ) {
            boolean swapped = true;
            int i = entryCount - 1;

            while ( swapped ) {
                swapped = false;

                for ( int j = 0; j < i; j++ ) {
                    CachedImage a = entries[j];
                    CachedImage b = entries[j + 1];

                    if ( a.lastUsed > b.lastUsed ) {
                        entries[j] = b;
                        entries[j + 1] = a;
                        swapped = true;
                    }
                }
            }

        }
    }

    /**
     * Evicts least-recently-used entries until totalMemory plus bytesNeeded fits within memoryCap,
     * or until totalMemory is zero. Example: a cap of 5000000, a total of 4990000 and a need of
     * 20000 evict entries until the total is at most 4980000. System.gc runs only when eviction
     * was needed.
     */
    public static void ensureFreeMemory( int bytesNeeded, int memoryCap ) {
        if ( totalMemory > 0 && totalMemory > memoryCap - bytesNeeded ) {
            while ( totalMemory > 0 && totalMemory > memoryCap - bytesNeeded ) {
                evictLeastUsed();
            }

            System.gc();
        }

    }

    public static int getMemoryUsage() {
        return totalMemory;
    }

    /**
     * Drops every cached image and resets the counters; the array keeps its current size.
     */
    public static void clearAll() {
        synchronized ( entries ) {
            for ( int i = 0; i < entryCount; i++ ) {
                if ( entries[i] != null ) {
                    entries[i].image = null;
                }
                entries[i] = null;
            }

            entryCount = 0;
            useCounter = 0;
            totalMemory = 0;
        }
    }

    /**
     * Scratch buffer for isSolidAt: 4096 ints on emulators, for a full row, and one int otherwise.
     */
    private static int[] pixelBuffer;

    static {
        // An emulator is detected by the case-insensitive substrings wtk, emu or sdk in
        // microedition.platform; a null property or any exception leaves device mode with a
        // one-int buffer.
        isEmulator = false;

        try {
            String platform = System.getProperty( "microedition.platform" );

            System.out.println( "Starting DARE RALLY v. 0.8 platform is \"" + platform + "\"" );

            if ( platform == null ) {
                pixelBuffer = new int[1];
            }
            else {
                String name;
                if ( (name = platform.toLowerCase()).indexOf( "wtk" ) != -1 || name.indexOf( "emu" ) != -1 || name.indexOf( "sdk" ) != -1 ) {
                    isEmulator = true;
                    pixelBuffer = new int[4096];
                }
                else {
                    pixelBuffer = new int[1];
                }
            }
        }
        catch ( Exception ex ) {
            pixelBuffer = new int[1];
        }

        // The cache starts empty with 32 slots. This block runs after the field initializers
        // above, memoryLimit among them.
        useCounter = 0;
        entries = new CachedImage[32];
        entryCount = 0;
        totalMemory = 0;
    }

}
