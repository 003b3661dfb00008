/*
 * Holds static drawing state for an isometric map: tile size derived from a scale, conversion from
 * tile indices to world coordinates, picking the tile under a point, and the tile range covering a
 * view. collectSprites fills a caller's array and orders mobile sprites by depth, while
 * bufferSprite and swapBuffers double-buffer up to eight sprites so one buffer is written while
 * the other is read. A separate 64-entry sprite list is cleared by PacketChannel. Music tracks are
 * listed from a resource index and chained at random through an end-of-media listener.
 */
package unnamed;

import dare.mobile.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Works with layout data
 */
public final class Layout {
	
	private static int tileWidth = 128;
	private static int tileHeight = tileWidth / 2;

	private static int offsetX = 0;
	private static int offsetY = 0;

	private static Float scale = new Float(1);
	
	private static double targetZoom = 1;
	private static double zoom = targetZoom;
   
	private static int[][] neighborOffsets = { { -1, 1 }, { -1, 0 }, { -1, -1 }, { 1, 1 }, { 1, 0 }, { 1, -1 }, { 0, 1 }, { 0, -1 } };
	/**
	 * Reused result of visibleBounds: each call overwrites it, so callers must copy values they
	 * keep.
	 */
	private static int[][] visibleBounds = new int[ 2 ][ 2 ];

	/**
	 * bufferIndex is the buffer bufferSprite writes, readIndex the other one.
	 */
	private static int bufferIndex = 0;
	private static int readIndex = 1;
	private static int bufferCount = 0;
	private static int previousBufferCount = 0;
	private static WorldObject[][] spriteBuffers = null;

	public static WorldObject[][] sprites = null;
	public static int spriteCount = 0;

	private static Player musicPlayer = null;
	private static String[] soundNames;
	private static int trackIndex = 0;
	private static Random random = new Random(
		System.currentTimeMillis() * System.currentTimeMillis());

        
	private static PlayerListener musicListener = new PlayerListener() {
            public final void playerUpdate( Player player, String event, Object eventData ) {
                if ( event == PlayerListener.END_OF_MEDIA )
                    playNextTrack();
		}
	};

    /**
     * Clamps the target to 0.1..5 and moves zoom halfway toward it, snapping once closer than 0.1,
     * so zoom converges only over repeated calls. Example: zoom 1, target 3 gives 2, 2.5, 2.75,
     * 2.875, 2.9375, then 3.
     */
    public static void setZoomTarget(double zoomTarget) {
        targetZoom = zoomTarget;
        if (targetZoom > 5.0)
            targetZoom = 5.0;
        if (targetZoom < 0.1)
        {
            targetZoom = 0.1;
        }
  
        double sign = targetZoom - zoom;
        double delta = Math.abs(sign);
        
        if ( delta < 0.1 ) {
            zoom = targetZoom;
        } else {
             zoom += sign / 2.0;
        }
	}

    public static double getZoom() {
        return zoom;
    }
    
	public static Float getScale() {
        return scale;
	}

	public static void setScale( float newScale ) {
		scale = new Float( newScale );
        // Tile size is the Settings grid size times scale, truncated; for example, grid 128 at
        // scale 0.5 gives 64.
        tileWidth = (int)(Settings.getInstance().gridWidth * scale);
        tileHeight = (int)(Settings.getInstance().gridHeight * scale);
        
	}

	/**
	 * Returns the vertical extent of the map in
	 * world space
	 */
	public static int getRowY( TileMap map ) {
		return getTileHeight() * ( map.height - 1 ) / 2;
	}

	public static int getColumnX( TileMap map ) {
		return getTileWidth() * ( 2 * map.width - 1 ) / 2;
	}

	public static int getTileWidth() {
		return tileWidth;
	}

	public static int getTileHeight() {
		return tileHeight;
	}

	public static int getOffsetX() {
		return offsetX;
	}

	public static int getOffsetY() {
		return offsetY;
	}

	/**
	 * Returns the x-coordinate of the specified tile in
	 * world space
	 */
	public static int tileX( int col, int row ) {
		// The condition holds for every even row whatever the column, so even rows sit half a tile
		// left of odd rows. Example with width 128 and no offset: column 2 is at 192 on an even
		// row and 256 on an odd one.
		if ( ( ( col % 2 ) == 0 && ( row % 2 ) == 0 )
				|| ( ( col % 2 ) != 0 && ( row % 2 ) == 0 ) ) {
			return getOffsetX() + getTileWidth() * ( 2 * col - 1 ) / 2;
		} else {
			return getOffsetX() + getTileWidth() * col;
		}
	}

	/**
	 * Returns the y-coordinate of the specified tile in
	 * world space
	 */
	public static int tileY( int col, int row ) {
		// Both branches give half a tile height per row, starting half a row above zero; with
		// height 64, row 0 gives -32 and row 3 gives 64.
		if ( ( ( col % 2 ) == 0 && ( row % 2 ) == 0 )
				|| ( ( col % 2 ) != 0 && ( row % 2 ) == 0 ) ) {
			return getOffsetY()
					+ getTileHeight() * ( row - 1 ) / 2;
		} else {
			return getOffsetY()
					+ getTileHeight() * ( row - 1 ) / 2;
		}
	}

	/**
	 * Returns the tile under the specified coordinates
	 * in world space
	 */
	public static ResourceList pickTile(
		TileMap	map,
		int			x,
		int			y,
		int[]		indices ) {
		// The first guess assumes an even row: it rounds to the nearest column and whole tile
		// height, then doubles that into a row index. Example with 128x64 tiles and no offset,
		// point (200,100): column (200+64)/128 = 2, row (100+32)/64*2 = 4.
		int col = ( x - getOffsetX() + getTileWidth() / 2 )
				/ getTileWidth();
		int row = ( y - getOffsetY() + getTileHeight() / 2 )
				/ getTileHeight()
				* 2;

		if ( !map.isInside( col, row ) ) {
			// If that falls outside the map, an odd-row guess is tried instead, with the truncated
			// column and 1 + 2 times the truncated tile-height count.
			col = ( x - getOffsetX() ) / getTileWidth();
			row = 1 + 2 * ( ( y - getOffsetY() ) / getTileHeight() );
			if ( !map.isInside( col, row ) ) {
				return null;
			}
		}

		ResourceList tile = map.getTile( col, row );
		// Each tile decides its own hit shape; on a miss, the eight neighbours are tested in
		// neighborOffsets order and the first hit wins, with its indices written out when indices
		// is given.
		if ( tile.hitTest( col, row, x, y ) ) {
			if ( indices != null ) {
				indices[ 0 ] = col;
				indices[ 1 ] = row;
			}
			return tile;
		} else {
			for ( int i = 0; i < neighborOffsets.length; ++i ) {
				int x0 = col + neighborOffsets[ i ][ 0 ];
				int y0 = row + neighborOffsets[ i ][ 1 ];
				if ( map.isInside( x0, y0 ) ) {
					tile = map.getTile( x0, y0 );
					if ( tile.hitTest( x0, y0, x, y ) ) {
						if ( indices != null ) {
							indices[ 0 ] = x0;
							indices[ 1 ] = y0;
						}
						return tile;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns an array of two points (in tile space) that
	 * defines the minimal rectangular area covering the
	 * specified bounds
	 */
	public static int[][] visibleBounds(
		TileMap 	map,
		int			x,
		int			y,
		int			width,
		int			height ) {
		// Columns count whole tile widths and rows count half tile heights, widened by one on the
		// low side and three past the span on the high side, then clamped to the map. Example with
		// 128x64 tiles, view (300,100) sized 240x320 on a 20x40 map: x1 = 1, y1 = 2, x2 = 5, y2 =
		// 15.
		int x1 = x / getTileWidth() - 1;
		if ( x1 < 0 ) x1 = 0;

		int y1 = y / ( getTileHeight() / 2 ) - 1;
		if ( y1 < 0 ) y1 = 0;

		int x2 = ( x1 + width / getTileWidth() + 3 );
		if ( x2 >= map.width ) x2 = map.width - 1;

		int y2 = ( y1 + height / ( getTileHeight() / 2 ) + 3 );
		if ( y2 >= map.height ) y2 = map.height - 1;

		visibleBounds[ 0 ][ 0 ] = x1;
		visibleBounds[ 0 ][ 1 ] = y1;
		visibleBounds[ 1 ][ 0 ] = x2;
		visibleBounds[ 1 ][ 1 ] = y2;

		return visibleBounds;
	}

	/**
	 * Stores a sorted list of sprites within the specified
	 * bounds in <code>sprites</code>, returning the total
	 * number of sprites found.
	 */
	public static int collectSprites(
		WorldObject[]		sprites,
		DynamicMap	map,
		int						x1,
		int						y1,
		int						width,
		int						height ) {
		int total = 0;
		int			size = map.size();
		int fixtureCount = 0;
		int mobileCount = 0;
		for ( int i = 0; i < size; ++i ) {
			WorldObject sprite = map.getObject( i );
			if ( sprite.worldX >= x1 - sprite.getOriginX()
					&& sprite.worldY >= y1 - sprite.getOriginY()
					&& sprite.worldX <= x1 + width
					&& sprite.worldY <= y1 + height )
			{
				// Status below -1 counts as a fixture and -1 as mobile; the reordering treats the
				// first fixtureCount entries as fixtures and the next mobileCount as mobile, so it
				// relies on the map listing them in that order.
				if ( sprite.status < -1 ) fixtureCount++;
				else
					if ( sprite.status == -1 ) mobileCount++;
				sprites[ total++ ] = sprite;
			}
		}

		// Leave ephemeral sprites at end of list out of the reordering
		int last = total;
		// Trailing sprites with status 100 or more keep their place at the end; the first entry
		// always stays in the reordered range.
		while ( last > 1 && sprites[ last - 1 ].status >= 100 ) {
			last--;
		}

		// Re-order mobile sprites
		for ( int i = fixtureCount; i < fixtureCount + mobileCount; ++i ) {
			// When compareDepth returns 1 against a later entry j, sprite i is moved to position j
			// and the entries between shift down one, placing it after j.
			for ( int j = last - 1; j >= fixtureCount; --j ) {
				if ( i != j ) {
					int res = MathUtil.compareDepth( sprites[ i ], sprites[ j ] );
					if ( res == 1 ) {
						if ( j > i ) {
							// Promote sprite i at end of j...
							WorldObject temp = sprites[ i ];
							for (int k = i; k < j; ++k) {
								sprites[ k ] = sprites[ k + 1 ];
							}
							sprites[j] = temp;
						}
					}
				}
			}
		}

		return total;
	}

	public static void bufferSprite( WorldObject sprite ) {
		// At most eight distinct sprites are buffered per frame; repeats of the same object and
		// extras are dropped.
		if ( bufferCount >= 8 ) return;

		if ( spriteBuffers == null )
			spriteBuffers = new WorldObject[ 2 ][ 8 ];

		for ( int i = 0; i < bufferCount; ++i )
			if ( spriteBuffers[ bufferIndex ][ i ] == sprite ) return;

		spriteBuffers[ bufferIndex ][ bufferCount++ ] = sprite;
	}

	public static int getPreviousBufferCount() {
		return previousBufferCount;
	}

	public static WorldObject getBufferedSprite( int i ) {
		// Reads the buffer filled before the last swapBuffers; valid indices are below
		// getPreviousBufferCount.
		return spriteBuffers[ readIndex ][ i ];
	}

	/**
	 * Called once per frame: the buffer just written becomes readable, its count moves to
	 * previousBufferCount, and the other buffer is written from empty.
	 */
	public static synchronized void swapBuffers() {
		bufferIndex = ( bufferIndex + 1 ) % 2;
		readIndex = ( bufferIndex + 1 ) % 2;
		previousBufferCount = bufferCount;
		bufferCount = 0;
	}

	public static void addSprite( WorldObject sprite ) {
		// Only row 0 of the 2x64 array is used; sprites past 64 are dropped.
		if ( sprites == null )
			sprites = new WorldObject[ 2 ][ 64 ];

		if ( spriteCount < 64 )
			sprites[ 0 ][ spriteCount++ ] = sprite;
	}

	public static int getSpriteCount() {
		return spriteCount;
	}

	public static WorldObject getSprite( int i ) {
		return sprites[ 0 ][ i ];
	}

	public static void clearSprites() {
		spriteCount = 0;
	}

	public static synchronized void reset() {
		sprites = null;
		spriteBuffers = null;

		spriteCount = 0;
		previousBufferCount = 0;
		bufferCount = 0;
	}

	public static void vibrateFor( int time, WorldObject sprite ) {
		// Vibrates only when the sprite's subject is the same object that Midlet.getPlayer returns.
		if ( sprite.getSubject() == Midlet.getPlayer() ) {
			Midlet.vibrate( time );
		}
	}

	public static void playNextTrack() {
		// Requires a player opened by loadSounds. Random indices are drawn until one differs from
		// the current track, unless there is only one track.
		musicPlayer.removePlayerListener( musicListener );
		musicPlayer.close();

		int x = trackIndex;
		while ( x == trackIndex && soundNames.length > 1 ) {
			x = Math.abs( random.nextInt() ) % soundNames.length;
		}
		trackIndex = x;
		try {
			musicPlayer = openPlayer(
							"/pkgs/snds/" + soundNames[ trackIndex ] );
			musicPlayer.start();
			musicPlayer.addPlayerListener( musicListener );
		} catch ( Exception thr ) {
			Log.warning( "WARNING: Can't play music", thr );
		}
	}


	public static void resumeMusic() {
		if ( !SaveStorage.getSoundsEnabled() ) {
			return;
		}
		Player player = musicPlayer;
		if ( player == null ) {
			return;
		}
		try {
			if ( player.getState() != Player.STARTED ) {
				player.start();
				player.addPlayerListener( musicListener );
			}
		} catch ( MediaException thr ) {
			Log.warning( "WARNING: Can't play music", thr );
		}
	}

	/**
	 * Runs once: the index is a sequence of UTF strings read while the stream reports data
	 * available. A random first track is opened but not started; resumeMusic starts it. An empty
	 * index divides by zero in the modulo, which is caught and logged.
	 */
	public static void loadSounds() {
		if ( !SaveStorage.getSoundsEnabled() ) {
			return;
		}
		if ( soundNames == null ) {
			String prefix = "/pkgs/snds";
			InputStream in = prefix.getClass().getResourceAsStream(
								 prefix + "/index" );
			if ( in == null ) {
				Log.warning( "WARNING: Can't read sounds directory", null );
			} else {
				try {
					try {
						Vector dir = new Vector();
						DataInputStream din = new DataInputStream( in );
						while ( din.available() > 0 ) {
							String line = din.readUTF().trim();
							dir.addElement( line );
						}

						soundNames = new String[ dir.size() ];
						dir.copyInto( soundNames );
						trackIndex = Math.abs( random.nextInt() )
								 % soundNames.length;
					} finally {
						in.close();
					}

					musicPlayer = openPlayer(
									prefix + "/" + soundNames[ trackIndex ] );
				} catch ( Exception thr ) {
					Log.warning( "WARNING: Can't load sounds", thr );
				}
			}
		}
	}

	private static Player openPlayer(
		String name )
	throws IOException, MediaException {
		InputStream in = name.getClass().getResourceAsStream( name );
		if ( in == null ) {
			throw new IOException( "File not found: " + name );
		} else {
			// Content type follows the file extension, defaulting to MIDI.
			return Manager.createPlayer( in,
				name.endsWith( ".mp3" ) ? "audio/mpeg"
					: name.endsWith( ".wav" ) ? "audio/X-wav" : "audio/midi" );
		}
	}

	public static void replaceAll(
		StringBuffer str, String search, String replace ) {
		int pos = 0;

		// Each pass searches on after the text it inserted, so a replacement holding the search text
		// is not found again; for example, "a-b-c" with "-" to "+" becomes "a+b+c" after two passes.
		while ( ( pos = str.toString().indexOf( search, pos ) ) != -1 ) {
			str.delete( pos, pos + search.length() );
			str.insert( pos, replace );
			pos += replace.length();
		}

	}
}
