/*
 * Client side of a networked race. It connects over a StreamConnection, exchanges names with the
 * server, and turns key presses into a control bitmask sent to it. The constructor wraps the
 * connection's streams in a CommandHandler, which handles server commands and reads this player's
 * fields through the static accessors. The car choice starts at -1, and CommandHandler's LOAD case
 * waits until the local carType is set. onFinish and abort close the channel, the streams and the
 * connection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public final class RemotePlayer extends Player {

    private PacketChannel channel;
    private RaceGame race;
    private NetworkMenu display;
    /**
     * -1 means no car chosen yet, and CommandHandler's LOAD reply waits while it stays -1; 0, set
     * by onFinish, means no race.
     */
    private int carType = -1;
    private int variant = -1;
    private int tint = -1;
    /**
     * Host car settings taken from the LOAD command and passed on when the race is built.
     */
    private int hostCarType = -1;
    private int hostVariant = -1;
    private int hostTint = -1;

    /**
     * Replaced by the name the server returns in the handshake.
     */
    public String remoteName = "Server";

    public RemotePlayer( final String localName, final StreamConnection conn, final NetworkMenu disp ) throws IOException {
        super( localName );

        connection = conn;
        display = disp;

        // This player is both argument and owner of the handler, which uses the same streams as
        // this class.
        channel = new CommandHandler( this, localName, conn.openDataInputStream(), conn.openDataOutputStream(), disp, this );

        try {
            System.out.println( "Sending HELLO command..." );
            // Handshake: code 0 and the local name are flushed before the server's name is read,
            // since the reply waits on them; the local clock in milliseconds follows.
            channel.sendByte( 0 );
            channel.outputStream.writeUTF( localName );
            channel.outputStream.flush();
            System.out.println( "Waiting for HELLO responce..." );
            remoteName = channel.inputStream.readUTF();
            channel.outputStream.writeLong( System.currentTimeMillis() );
            channel.flush();

            System.out.println( "Remote player name is " + remoteName );
        }
        catch ( IOException ex ) {
            // A failed handshake closes everything before the wrapped IOException reaches the
            // caller.
            abort();
            throw new IOException( "Can't connect to server: " + ex.getClass() + " with message " + ex.getMessage() );
        }

        System.out.println( "Connected to server: " + remoteName );
    }

    /**
     * Canvas codes KEY_NUM7 (55), KEY_NUM4 (52), KEY_NUM2 (50), KEY_NUM3 (51) and KEY_STAR (42),
     * each paired with a negative device code, set bits 8, 4, 1, 2 and 16. Each press sends the
     * whole mask, so holding 2 and 7 sends 9.
     */
    public final void dispatchKeyPressed( final int keyCode ) {
        switch ( keyCode ) {
            case -2:
            case 55:
                setFlag( 8 );
                sendControls();
                break;
            case -1:
            case 52:
                setFlag( 4 );
                sendControls();
                break;
            case -3:
            case 50:
                setFlag( 1 );
                sendControls();
                break;
            case -4:
            case 51:
                setFlag( 2 );
                sendControls();
                break;
            case 42:
                setFlag( 16 );
                sendControls();
        }
    }

    /**
     * Clears the same bits that dispatchKeyPressed sets and sends the new mask; unmatched keys
     * send nothing.
     */
    public final void dispatchKeyReleased( final int keyCode ) {
        switch ( keyCode ) {
            case -2:
            case 55:
                clearFlag( 8 );
                sendControls();
                break;
            case -1:
            case 52:
                clearFlag( 4 );
                sendControls();
                break;
            case -3:
            case 50:
                clearFlag( 1 );
                sendControls();
                break;
            case -4:
            case 51:
                clearFlag( 2 );
                sendControls();
                break;
            case 42:
                clearFlag( 16 );
                sendControls();
        }
    }

    private void clearFlag( final int mask ) {
        controlFlags &= ~mask;
    }

    private void setFlag( final int mask ) {
        controlFlags |= mask;
    }

    /**
     * The mask goes as a one-byte packet with code 13 through the channel's setPending; an I/O
     * error is printed and the key event carries on.
     */
    private void sendControls() {
        try {
            PacketWriter writer;
            (writer = new PacketWriter( 13 )).out.writeByte( controlFlags );
            writer.out.flush();

            channel.setPending( writer, true );
        }
        catch ( IOException ex ) {
            ex.printStackTrace();
        }
    }

    private int controlFlags = 0;

    public final void requestStatus() throws IOException {
        channel.sendByteAndFlush( 16 );
    }

    /**
     * Setting carType to 0 lets a pending LOAD wait in CommandHandler end without starting a race.
     * Code 25 is sent before the channel stops, each close has its own try, and only a failed send
     * falls back to abort.
     */
    public final void onFinish() {
        try {
            carType = 0;
            channel.sendByteAndFlush( 25 );
            channel.stop();
            try {
                channel.inputStream.close();
            }
            catch ( IOException ex ) {
                ex.printStackTrace();
            }
            try {
                channel.outputStream.close();
            }
            catch ( IOException ex ) {
                ex.printStackTrace();
            }
            try {
                connection.close();
            }
            catch ( IOException ex ) {
                ex.printStackTrace();
            }
        }
        catch ( IOException ex ) {
            ex.printStackTrace();
            abort();
        }
    }

    private StreamConnection connection;

    /**
     * The three closes share one try, so after the first failure the rest are not attempted;
     * errors are ignored.
     */
    private void abort() {
        channel.stop();
        try {
            channel.inputStream.close();
            channel.outputStream.close();
            connection.close();
        }
        catch ( IOException unused ) {
        }
    }

    /**
     * Static accessors and setters used by CommandHandler; each setter returns the value it
     * stored.
     */
    public static NetworkMenu getDisplay( final RemotePlayer player ) {
        return player.display;
    }

    public static int setCarType( final RemotePlayer player, final int value ) {
        player.carType = value;
        return value;
    }

    public static int setVariant( final RemotePlayer player, final int value ) {
        player.variant = value;
        return value;
    }

    public static int setTint( final RemotePlayer player, final int value ) {
        player.tint = value;
        return value;
    }

    public static PacketChannel getChannel( final RemotePlayer player ) {
        return player.channel;
    }

    public static RaceGame getRace( final RemotePlayer player ) {
        return player.race;
    }

    public static StreamConnection getConnection( final RemotePlayer player ) {
        return player.connection;
    }

    public static int setHostCarType( final RemotePlayer player, final int value ) {
        player.hostCarType = value;
        return value;
    }

    public static int setHostVariant( final RemotePlayer player, final int value ) {
        player.hostVariant = value;
        return value;
    }

    public static int setHostTint( final RemotePlayer player, final int value ) {
        player.hostTint = value;
        return value;
    }

    public static int getCarType( final RemotePlayer player ) {
        return player.carType;
    }

    public static int getVariant( final RemotePlayer player ) {
        return player.variant;
    }

    public static int getTint( final RemotePlayer player ) {
        return player.tint;
    }

    public static RaceGame setRace( final RemotePlayer player, final RaceGame value ) {
        player.race = value;
        return value;
    }

    public static int getHostCarType( final RemotePlayer player ) {
        return player.hostCarType;
    }

    public static int getHostVariant( final RemotePlayer player ) {
        return player.hostVariant;
    }

    public static int getHostTint( final RemotePlayer player ) {
        return player.hostTint;
    }
}
