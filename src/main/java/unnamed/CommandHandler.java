/*
 * Reads commands from a race server and applies them: object updates with the race time, start,
 * restart, pause, resume, finish events, track loading with car choice, and closing the
 * connection. The owner RemotePlayer creates this handler as its own channel, so reads through
 * RemotePlayer.getChannel(owner) and reads through inputStream take from the same stream. Each
 * case must read exactly the bytes the server wrote, or every later command is misparsed. The LOAD
 * case blocks until the local car choice is set on the owner, replies with it, and builds the race
 * on a separate thread; other codes go to PacketChannel.
 */
package unnamed;

import dare.mobile.CarController;
import dare.mobile.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CommandHandler extends PacketChannel {

    /**
     * The first RemotePlayer argument becomes owner; the last parameter is not stored.
     */
    public CommandHandler( final RemotePlayer player, final String localName, final DataInputStream in, final DataOutputStream out, final NetworkMenu disp, final RemotePlayer owner ) {
        super( localName, in, out );
        this.owner = player;
        display = disp;
    }

    public final void handleCommand( final int command ) throws IOException {
        System.out.println( "Client command: " + command );
        switch ( command ) {
            // Object update: a count byte, then 18 bytes per object (id, x and y as shorts, a
            // status byte, lz and az shorts, a speed short, then five bytes), then an 8-byte race
            // time. Example: 3 objects take 1 + 54 + 8 = 63 bytes.
            case 2:
                final byte count = RemotePlayer.getChannel( owner ).inputStream.readByte();
                final DynamicMap wld = RemotePlayer.getRace( owner ).track.dynamicMap;

                for ( int i = 0; i < count; i++ ) {
                    final short objId = RemotePlayer.getChannel( owner ).inputStream.readShort();
                    final WorldObject bObj = wld.getLoadedObject( objId );
                    final short lx = RemotePlayer.getChannel( owner ).inputStream.readShort();
                    final short ly = RemotePlayer.getChannel( owner ).inputStream.readShort();
                    final byte b1 = RemotePlayer.getChannel( owner ).inputStream.readByte();

                    // The status goes through the map only when it changed.
                    if ( b1 != bObj.status ) {
                        wld.setObjectPosition( objId, b1 );
                    }

                    final short lz = RemotePlayer.getChannel( owner ).inputStream.readShort();
                    final short az = RemotePlayer.getChannel( owner ).inputStream.readShort();

                    bObj.setAngle( lz );
                    bObj.setPosition( lx, ly );

                    // Car state is always sent, even when the object is not a car
                    final short speed = RemotePlayer.getChannel( owner ).inputStream.readShort();
                    final byte carFlags = RemotePlayer.getChannel( owner ).inputStream.readByte();
                    // The rpm byte is in hundreds and signed: 65 gives 6500, and the whole range
                    // is -12800 to 12700.
                    final int maxRpm = RemotePlayer.getChannel( owner ).inputStream.readByte() * 100;
                    final byte gearIndex = RemotePlayer.getChannel( owner ).inputStream.readByte();
                    final byte pos = RemotePlayer.getChannel( owner ).inputStream.readByte();
                    final byte driveState = RemotePlayer.getChannel( owner ).inputStream.readByte();

                    // Non-car objects have already consumed the car fields above, which keeps the
                    // stream aligned for the next object.
                    if ( bObj.behavior instanceof CarController ) {
                        final CarController crc = (CarController) bObj.behavior;
                        // The mass read before the updates is written back after applyCorrection;
                        // the correction step runs only when the effects setting is on.
                        final double mass = bObj.behavior.getMass();

                        crc.applyMotion( speed, pos, driveState );
                        crc.applyEngine( maxRpm, carFlags );
                        if ( SaveStorage.getEffects() ) {
                            crc.applyCorrection( gearIndex, lz, az );
                            crc.setMass( mass );
                        }
                    }
                }

                // The time is read even for a finished race so that the stream stays aligned; only
                // an unfinished race adopts it and updates.
                if ( !RemotePlayer.getRace( owner ).finished ) {
                    final long time = RemotePlayer.getChannel( owner ).inputStream.readLong();
                    RemotePlayer.getRace( owner ).timer.setElapsed( time, 1 );
                    RemotePlayer.getRace( owner ).update();
                }
                else {
                    RemotePlayer.getChannel( owner ).inputStream.readLong();
                }
                break;
            // Start: an 8-byte start time; the race screen is shown before onStart.
            case 15:
                final long startTime = inputStream.readLong();
                Midlet.show( RemotePlayer.getRace( owner ) );
                RemotePlayer.getRace( owner ).onStart( startTime );
                break;
            // Loading runs on its own thread, so this reading thread is not blocked; the loading
            // screen shows meanwhile.
            case 18:
                Midlet.show( Midlet.getLoadingScreen() );
                final ResourceLoaderThread thread = new ResourceLoaderThread( this );
                thread.start();
                break;
            // LOAD: the track name as UTF, the track config and lap count, then the host's car
            // type, variant and tint, each as an int.
            case 19:
                System.out.println( "Processing LOAD command..." );
                final String trackName = RemotePlayer.getChannel( owner ).inputStream.readUTF();
                final int trackConfig = RemotePlayer.getChannel( owner ).inputStream.readInt();
                final int laps = RemotePlayer.getChannel( owner ).inputStream.readInt();

                RemotePlayer.setHostCarType( owner, RemotePlayer.getChannel( owner ).inputStream.readInt() );
                RemotePlayer.setHostVariant( owner, RemotePlayer.getChannel( owner ).inputStream.readInt() );
                RemotePlayer.setHostTint( owner, RemotePlayer.getChannel( owner ).inputStream.readInt() );

                System.out.println( "Waiting for select car..." );

                // Blocks this reading thread until carType leaves -1, so no other command is
                // handled meanwhile; the one-second timeout rechecks even without a notify.
                synchronized( owner ) {
                    while ( RemotePlayer.getCarType( owner ) == -1 ) {
                        try {
                            owner.wait( 1000L );
                        }
                        catch ( InterruptedException unused ) {
                        }
                    }
                }

                System.out.println( "Writting responce..." );

                // The three ints are gathered first so that the 12-byte reply goes out in one
                // write, with no command byte before it.
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final DataOutputStream temp;

                (temp = new DataOutputStream( buffer )).writeInt( RemotePlayer.getCarType( owner ) );
                temp.writeInt( RemotePlayer.getVariant( owner ) );
                temp.writeInt( RemotePlayer.getTint( owner ) );
                temp.flush();

                RemotePlayer.getChannel( owner ).outputStream.write( buffer.toByteArray() );
                RemotePlayer.getChannel( owner ).outputStream.flush();

                // A car type of 0, which onFinish sets, still sends the reply but starts no race.
                if ( RemotePlayer.getCarType( owner ) > 0 ) {
                    System.out.println( "Loading game screeen..." );
                    final Thread th;
                    (th = new Thread() {

                        // The race is built off the reading thread so that commands keep arriving;
                        // on success it is stored on the owner and a status request (code 16) is
                        // sent.
                        public final void run() {
                            try {
                                RemotePlayer.setRace( getOwner( CommandHandler.this ), Midlet.startNetworkGame( getDisplay( CommandHandler.this ), trackName, trackConfig, laps, null, getOwner( CommandHandler.this ), RemotePlayer.getHostCarType( getOwner( CommandHandler.this ) ), RemotePlayer.getHostVariant( getOwner( CommandHandler.this ) ), RemotePlayer.getHostTint( getOwner( CommandHandler.this ) ), RemotePlayer.getCarType( getOwner( CommandHandler.this ) ), RemotePlayer.getVariant( getOwner( CommandHandler.this ) ), RemotePlayer.getTint( getOwner( CommandHandler.this ) ) ) );
                                getOwner( CommandHandler.this ).requestStatus();
                            }
                            catch ( IOException ex ) {
                                ex.printStackTrace();
                                Midlet.fatalError( "Can't start race (" + ex.getClass() + " with message " + ex.getMessage() + ")" );
                            }
                        }
                    }).start();
                }
                break;
            // Finish event: a byte, then an int; the byte is marked in the race timer, and both
            // values go to handleEvent.
            case 21:
                final byte l = inputStream.readByte();
                final int sf = inputStream.readInt();
                RemotePlayer.getRace( owner ).timer.markFinished( l );
                RemotePlayer.getRace( owner ).handleEvent( l, sf );
                break;
            case 22:
                System.out.println( "Processing restart command!" );
                final long startTime1 = RemotePlayer.getChannel( owner ).inputStream.readLong();
                RemotePlayer.getRace( owner ).restart( startTime1 );
                break;
            // Pause and resume both set the server's elapsed time before changing the race state.
            case 23:
                final long pauseTime = RemotePlayer.getChannel( owner ).inputStream.readLong();
                RemotePlayer.getRace( owner ).timer.setElapsed( pauseTime, 1 );
                RemotePlayer.getRace( owner ).pause();
                break;
            case 24:
                final long resumeTime = RemotePlayer.getChannel( owner ).inputStream.readLong();
                RemotePlayer.getRace( owner ).timer.setElapsed( resumeTime, 1 );
                RemotePlayer.getRace( owner ).resume();
                break;
            // Close: stops the channel, then stops a running race or else returns the network menu
            // to mode 0 with item 1 selected, then closes both streams and the connection. Each
            // close has its own try, so one failure does not skip the others.
            case 25:
                System.out.println( "Processing close command..." );
                try {
                    RemotePlayer.getChannel( owner ).stop();
                    if ( RemotePlayer.getRace( owner ) != null ) {
                        RemotePlayer.getRace( owner ).setRunning( false );
                    }
                    else {
                        if ( !display.isShown() ) {
                            display.show();
                        }
                        display.setMode( 0 );
                        display.select( 1 );
                    }
                }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                try {
                    RemotePlayer.getChannel( owner ).inputStream.close();
                }
                catch ( IOException ex ) {
                    ex.printStackTrace();
                }
                try {
                    RemotePlayer.getChannel( owner ).outputStream.close();
                }
                catch ( IOException ex ) {
                    ex.printStackTrace();
                }
                try {
                    RemotePlayer.getConnection( owner ).close();
                }
                catch ( IOException ex ) {
                    ex.printStackTrace();
                }
                System.out.println( "Processing close command complete" );
                break;
            // Codes not handled here go to PacketChannel.
            default:
                super.handleCommand( command );
        }
    }

    private final RemotePlayer owner;
    private final NetworkMenu display;

    /**
     * The stack trace is printed and the class and message are reported through Midlet.fatalError.
     */
    public final void handleError( final Exception ex ) {
        ex.printStackTrace();
        Midlet.fatalError( ex.getClass() + "with message: " + ex.getMessage() );
    }

    /**
     * These static accessors let the anonymous race-building thread reach the private fields.
     */
    public static RemotePlayer getOwner( final CommandHandler handler ) {
        return handler.owner;
    }

    public static NetworkMenu getDisplay( final CommandHandler handler ) {
        return handler.display;
    }
}
