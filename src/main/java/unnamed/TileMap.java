/*
 * Loads a tile map from a stream: one byte each for width and height, then a ResourceList of
 * layered resources for each cell, column by column. With keepIndex, equal cell lists share one
 * slot in a table of at most 256 lists, and each cell stores a one-byte index into it, which
 * getTile decodes. findObjectAt uses Layout to find the cell under a point and
 * CachedImage.isSolidAt to return the topmost layer that is opaque there. Progress goes to an
 * optional listener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TileMap {

    public int width;
    public int height;
    private byte[][] tileIndex;
    private ResourceList[] levels;
    private int[] origin = new int[2];

    public TileMap( final InputStream in, final ProgressListener listener, final boolean keepIndex, final boolean collectSurfaces ) throws IOException {
        DataInputStream stream = new DataInputStream(in );

        if ( listener != null ) {
            listener.setMessage( listener.localize( "loading.staticmap", "Loading map tiles" ) );
            listener.setProgress( 0 );
        }

        // read returns a single unsigned byte, so each size is at most 255.
        width = stream.read();
        height = stream.read();

        final Vector buffer = new Vector();
        Vector surfaces = null;

        if ( keepIndex ) {
            surfaces = new Vector( StaticResource.getCount() );
        }

        tileIndex = new byte[width][height];

        for ( int u = 0; u < width; u++ ) {
            for ( int v = 0; v < height; v++ ) {
                ResourceList levelList = new ResourceList( stream );

                if ( keepIndex ) {
                    int idx;
                    // indexOf finds an equal list already stored, so repeated cells share one
                    // entry.
                    if ( ((idx = buffer.indexOf( levelList )) == -1) ) {
                        buffer.addElement( levelList );
                        idx = buffer.size() - 1;
                    }

                    // Stored indices run from 0 to 255, so a 257th distinct list fails the load.
                    // Example: index 130 is stored as 127 - 130 = -3, and getTile turns -3 back
                    // into 127 + 3 = 130.
                    if ( idx > 255 ) {
                        throw new IOException( "Number of levels combinations on this map is too big (>255)" );
                    }

                    // Indices above 127 are stored as negative bytes
                    tileIndex[u][v] = (byte) (idx <= 127 ? idx : 127 - idx);
                }

                if ( keepIndex ) {
                    for ( int k = 0; k < levelList.getCount(); k++ ) {
                        TaggedValue layer = levelList.getResource( k );
                        StaticResource surface = layer.key;

                        if ( !surfaces.contains( surface ) ) {
                            surfaces.addElement( surface );
                        }

                        // When SaveStorage reports a fresh store, each layer's image is requested
                        // now instead of on first use.
                        if ( SaveStorage.getFreshStore() ) {
                            surface.resourceClass.getImage();
                        }
                    }
                }
            }
            // Progress is reported after each column: with width 40, after column 10 it reports
            // 25.
            if ( listener != null ) {
                listener.setProgress( 100 * u / width );
            }
        }
        if ( listener != null ) {
            listener.setProgress( 100 );
        }

        // Without keepIndex no table is kept and every stored index stays 0, so getTile works only
        // on maps built with keepIndex.
        if ( keepIndex ) {
            levels = new ResourceList[buffer.size()];
            buffer.copyInto( levels );
        }

        if ( listener != null ) {
            listener.setMessage( null );
        }

    }

    /**
     * Non-negative stored values index the table directly, and negative ones map back through 127
     * - idx; x and y must lie inside the map.
     */
    public final ResourceList getTile( final int x, final int y ) {
        int idx;
        if ( (idx = tileIndex[x][y]) >= 0 ) {
            return levels[idx];
        }
        else {
            return levels[127 - idx];
        }
    }

    public final boolean isInside( final int x, final int y ) {
        return x >= 0 && x < width && y >= 0 && y < height;
    }

    /**
     * Layers are scanned from last to first, so later layers win. The point is made relative to
     * the cell by subtracting Layout.tileX and tileY of origin, and drawX shifts it into the
     * layer's image. origin is a field reused by every call. Returns null when there is no cell or
     * no opaque pixel.
     */
    public final TaggedValue findObjectAt( final int x, final int y ) {
        final ResourceList list;

        if ( (list = Layout.pickTile( this, x, y, origin )) != null ) {
            for ( int i = list.getCount() - 1; i >= 0; i-- ) {
                final TaggedValue res = list.getResource( i );
                final StaticResourceType cc = res.key.resourceClass;
                final Image img = cc.getImage();
                final int px = x - Layout.tileX( origin[0], origin[1] );
                final int py = y - Layout.tileY( origin[0], origin[1] );

                if ( CachedImage.isSolidAt( img, px + res.key.drawX, py, res.isFlippedX(), res.isFlippedY() ) ) {
                    return res;
                }
            }
        }

        return null;
    }
}
