/*
 * Holds the map grid size and scale in one shared instance: getInstance creates it with defaults
 * of 128 by 64 and scale 1.0 on first call, and load replaces it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Settings {

    public int gridWidth = 128;
    public int gridHeight = 64;
    public float scale = 1.0F;

    public Settings() {

    }

    /**
     * Reads 16 big-endian bytes: two ints for the grid, an int that is read and not kept, and a
     * float scale.
     */
    private Settings( final InputStream in ) throws IOException {
        final DataInputStream input = new DataInputStream(in );
        gridWidth = input.readInt();
        gridHeight = input.readInt();
        int unusedFlags = input.readInt();
        scale = input.readFloat();
    }

    public static Settings getInstance() {
        if ( instance == null ) {
            instance = new Settings();
        }
        return instance;
    }

    public static void load( final InputStream in ) throws IOException {
        instance = new Settings( in );
    }

    private static Settings instance;
}
