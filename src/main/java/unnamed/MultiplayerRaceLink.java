/*
 * Links a stream connection to the remote player of a networked race through a PacketChannel
 * subclass that reads command codes and dispatches them, while the public methods write commands
 * back. The HELLO exchange (code 0) swaps player names and measures timeOffset from the remote
 * clock, which sendStart and sendRestart add to local times before sending. Button updates (code
 * 13) are compared with the previous byte and turned into press and release calls on every
 * attached CarController. sendLoad sets gameContext, whose timer onReset, sendPause and
 * sendUnpause later read.
 */
package unnamed;

import dare.mobile.CarController;
import dare.mobile.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Network link to the remote player of a multiplayer race.
 */
public final class MultiplayerRaceLink extends Subject {

    /**
     * All incoming commands arrive through this channel's handleCommand, and every outgoing packet
     * is written to its streams.
     */
    private PacketChannel session;

    /**
     * buttons is the remote button byte already applied and lastButtons is the byte just received.
     * Bits used in case 13: 1 left, 2 right, 4 accelerate, 8 brake, 16 handbrake.
     */
    private int buttons = 0;
    private int lastButtons = 0;

    private NetworkMenu display;
    private String remotePlayerName;
    private String playerName;

    /**
     * The guest's car choice, read as the reply to the LOAD command in sendLoad.
     */
    private int guestCarType;
    private int guestVariant;
    private int guestTint;

    /**
     * Assigned only in sendLoad when the guest accepts; the finish handler checks it for null to
     * choose between ending the race and returning to the menu.
     */
    private RaceGame gameContext;
    
    /**
     * Becomes true when the remote side sends command 16.
     */
    public boolean started = false;  

    /**
     * Remote clock minus local clock in milliseconds, measured during HELLO. For example, remote
     * 10500 and local 10000 give 500.
     */
    private long timeOffset;

    public MultiplayerRaceLink(final String name, final StreamConnection connection, final NetworkMenu display) throws IOException {
        super(name);
        this.display = display;
        this.playerName = name;
        session = new PacketChannel(name, connection.openDataInputStream(), connection.openDataOutputStream()) {

            public final void handleError(final Exception e) {
                e.printStackTrace();
                Midlet.fatalError(e.getClass() + "with message: " + e.getMessage());
            }

            // Each case reads its own payload straight from inputStream, so it must read exactly
            // the bytes the sender wrote, or later commands will be misread.
            public final void handleCommand(final int command) throws IOException {
                System.out.println("Server command: "+command);
                switch (command) {

                case 0:
                    System.out.println("Processing HELLO command...");
                    System.out.println("Input stream: "+inputStream+" output stream: "+outputStream);
                    System.out.println("Local player name: "+playerName);
                    System.out.println("Get remote player name...");
                    // HELLO order: read the remote name, reply with the local name and flush, then
                    // read the remote clock value.
                    remotePlayerName = inputStream.readUTF();
                    System.out.println("Remote player name: "+remotePlayerName);
                    System.out.println("Sending local player name...");
                    outputStream.writeUTF(playerName);
                    outputStream.flush();
                    System.out.println("Local player name sending complete");
                    System.out.println("Reading time delay...");
                    timeOffset = inputStream.readLong()-System.currentTimeMillis();
                    System.out.println("Time delay: "+timeOffset);
                    // The screen switch runs on its own thread, so the handler returns without
                    // waiting for the training screen to be built.
                    System.out.println("Starting new thread...");
                        (new Thread()
                        {
                            public void run()
                            {
                                try {
                                    MultiplayerRaceLink.this.display.unloadResources();
                                    new TrainingScreen((Midlet) MultiplayerRaceLink.this.display.midlet, MultiplayerRaceLink.this.display.owner, MultiplayerRaceLink.this.display);
                                } catch (Exception e) {
                                    Midlet.fatalError("Can't open race select screen ("+e.getClass()+" with message: "+e.getMessage()+")");
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    System.out.println("Processing HELLO complete");
                    break;

                // remote button state, applied to every attached car
                case 13:
                    // The new byte goes into lastButtons while buttons still holds the old one,
                    // which is what isButtonChanged compares. Example: old 4, new 6 means bit 2
                    // changed and is set, so pressRight is called; bit 4 is unchanged, so
                    // accelerate gets no call.
                    lastButtons = session.inputStream.readByte();
                    for (int i = 0; i < listenerCount(); i++) {
                        final CarController controller = (CarController) getListener(i);
                        if (isButtonChanged(4)) {
                            if (isButtonPressed(4)) {
                                controller.pressAccelerate();
                            } else {
                                controller.releaseAccelerate();
                            }
                        }
                        if (isButtonChanged(8)) {
                            if (isButtonPressed(8)) {
                                controller.pressBrake();
                            } else {
                                controller.releaseBrake();
                            }
                        }
                        if (isButtonChanged(1)) {
                            if (isButtonPressed(1)) {
                                controller.pressLeft();
                            } else {
                                controller.releaseLeft();
                            }
                        }
                        if (isButtonChanged(2)) {
                            if (isButtonPressed(2)) {
                                controller.pressRight();
                            } else {
                                controller.releaseRight();
                            }
                        }
                        if (isButtonChanged(16)) {
                            if (isButtonPressed(16)) {
                                controller.pressHandbrake();
                            } else {
                                controller.releaseHandbrake();
                            }
                        }
                    }

                    // Committed only after the loop, so every attached controller sees the same
                    // old-to-new difference.
                    buttons = lastButtons;
                    break;

                // remote side finished the session
                case 25:
                    // Stops the channel and closes the connector. A running race is then finished
                    // with false; otherwise the menu is shown again in mode 0 with the first item
                    // selected.
                    try {
                        stop();
                        NetworkMenu.closeConnector();
                        if (gameContext != null) {
                            gameContext.finish(false);
                        } else {
                            if (!display.isShown()) {
                                display.show();
                            }
                            display.setMode(0);
                            display.select(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // race start confirmed
                case 16:
                    started = true;
                    break;

                default:
                    // Codes not handled here fall back to PacketChannel's own handling.
                    super.handleCommand(command);
                    break;
                }
            }
        };
    }

    /**
     * Sends packet code 2 holding a snapshot of the world. It contains a one-byte object count,
     * then, for each object, its type index, rounded position, status, angle, max force, mass and
     * five car bytes (zeros for objects that are not cars), and finally the elapsed race time.
     * Buffered sprites are written before live sprites.
     */
    public final void onReset() {
        try {
            final PacketWriter p = new PacketWriter(2);

            final DataOutputStream out = p.out;
            int n1 = Layout.getPreviousBufferCount();
            int n2 = Layout.getSpriteCount();
            int n3 = n1 + n2;
            // The combined count of both groups is written as a single byte.
            out.writeByte(n3);
            for (int i = 0; i < n1; ++i) {
                final WorldObject obj = Layout.getBufferedSprite(i);
                final Controller controller = obj.behavior;
                out.writeShort(controller.typeIndex);
                out.writeShort(MathUtil.round(obj.behavior.getPositionX()));
                out.writeShort(MathUtil.round(obj.behavior.getPositionY()));
                out.writeByte(obj.status);
                out.writeShort(obj.angle);
                out.writeShort(MathUtil.round(controller.getMaxForce()));
                out.writeShort(MathUtil.round(obj.behavior.getMass()));
                if (controller instanceof CarController) {
                    final CarController car = (CarController) controller;
                    out.writeByte(car.carType);
                    // Speed is sent in hundreds: maxSpeed 2500 is sent as 25.
                    out.writeByte(car.maxSpeed / 100);
                    out.writeByte(car.getColorIndex());
                    out.writeByte(MathUtil.round(car.frontGrip));
                    out.writeByte(MathUtil.round(car.rearGrip));
                } else {
                    for (int j = 0; j < 5; ++j) {
                        out.writeByte(0);
                    }
                }
            }
            for (int i = 0; i < n2; ++i) {
                final WorldObject obj = Layout.getSprite(i);
                final Controller controller = obj.behavior;
                out.writeShort(obj.behavior.typeIndex);
                out.writeShort(MathUtil.round(obj.behavior.getPositionX()));
                out.writeShort(MathUtil.round(obj.behavior.getPositionY()));
                out.writeByte(obj.status);
                out.writeShort(obj.angle);
                out.writeShort(MathUtil.round(controller.getMaxForce()));
                out.writeShort(MathUtil.round(obj.behavior.getMass()));
                if (controller instanceof CarController) {
                    final CarController car = (CarController) controller;
                    out.writeByte(car.carType);
                    out.writeByte(car.maxSpeed / 100);
                    out.writeByte(car.getColorIndex());
                    out.writeByte(MathUtil.round(car.frontGrip));
                    out.writeByte(MathUtil.round(car.rearGrip));
                } else {
                    for (int j = 0; j < 5; ++j) {
                        out.writeByte(0);
                    }
                }
            }
            // gameContext must already be set by sendLoad, or this dereference fails.
            out.writeLong(gameContext.timer.getElapsed(1));
            out.flush();
            // setPending gets false when the previous buffer contributed objects and true when
            // only live sprites were written.
            if (n1 > 0) {
                this.session.setPending(p, false);
            } else {
                this.session.setPending(p, true);
            }
            // The buffers are swapped only after both loops have finished reading them.
            Layout.swapBuffers();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the masked bit differs between the applied byte and the newly received one.
     */
    private boolean isButtonChanged(final int mask) {
        final int code = (this.buttons & mask);
        final int lastCode = (this.lastButtons & mask);
        if (code != lastCode) {
            return true;
        }
        return false;
    }

    /**
     * Reads only the new byte: a set bit means the button is now held.
     */
    private boolean isButtonPressed(final int mask) {
        return (this.lastButtons & mask) != 0;
    }

    public final String getName() {
        return remotePlayerName;
    }
    
    /**
     * On a new thread, sends code 15 followed by the start time moved into the remote clock. With
     * a local time of 20000 and timeOffset 500, it sends 20500 as an 8-byte long, then flushes.
     */
    public final void sendStart(final long time) throws IOException {
        (new Thread() {

            private final long sendTime = time;

            public final void run() {
                try {
                    System.out.println("Sending start command");
                    session.sendByte(15);
                    final ByteArrayOutputStream os2 = new ByteArrayOutputStream();
                    DataOutputStream os = new DataOutputStream(os2);
                    os.writeLong(sendTime+timeOffset);
                    os.flush();
                    session.outputStream.write(os2.toByteArray());
                    session.flush();
                    System.out.println("Sending start command complete");
                } catch (IOException e) {
                    System.out.println("WARNING: Can't send start command ("+e.getClass()+" with message: "+e.getMessage()+")");
                    Midlet.fatalError("Can't send start command: "+e.getClass()+" with message "+e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Code 18 is written and flushed on the calling thread, with no payload.
     */
    public final void sendPrepare() throws IOException {
        System.out.println("Sending PREPEARE command");
        session.sendByteAndFlush(18);
        System.out.println("Sending PREPEARE command complete");
    }

    /**
     * On a new thread, sends code 19, the UTF track name and five ints, then blocks reading three
     * ints with the guest's car type, variant and tint. A guest car type above zero starts the
     * network game and stores its context; zero or less is treated as a cancel, and gameContext is
     * left unchanged.
     */
    public final void sendLoad(final String trackName, final int trackConfig, final int laps, final int carType, final int variant, final int tint) {
        (new Thread() {

            public final void run() {
                try {
                    System.out.println("Sending LOAD command");
                    session.sendByte(19);
                    System.out.println("Sending LOAD command data...");
                    final ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    DataOutputStream os = new DataOutputStream(bs);
                    os.writeUTF(trackName);
                    os.writeInt(trackConfig);
                    os.writeInt(laps);
                    os.writeInt(carType);
                    os.writeInt(variant);
                    os.writeInt(tint);
                    os.flush();
                    session.outputStream.write(bs.toByteArray());
                    session.outputStream.flush();
                    System.out.println("Sending LOAD command complete. Waiting for response...");
                    final DataInputStream in = session.inputStream;
                    guestCarType = in.readInt();
                    guestVariant = in.readInt();
                    guestTint = in.readInt();
                    session.flush();
                    System.out.println("LOAD command complete. Starting map loading...");
                    if (guestCarType > 0) {
                        gameContext = Midlet.startNetworkGame(display, trackName, trackConfig, laps, MultiplayerRaceLink.this, null, carType, variant, tint, guestCarType, guestVariant, guestTint);
                    } else {
                        System.out.println("Cancelled by client");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("WARNING: Command LOAD fault");
                    Midlet.fatalError("Can't load race: "+e.getClass()+" with message "+e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Packet code 21 carries a one-byte event type and a four-byte value and is sent at once with
     * sendPacket.
     */
    public final void onEvent(final int eventType, final int eventValue) {
        try {
            final PacketWriter packet = new PacketWriter(21);
            packet.out.writeByte(eventType);
            packet.out.writeInt(eventValue);
            packet.out.flush();
            this.session.sendPacket(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends code 25 and stops the channel; the channel is stopped even when the send fails.
     */
    public final void onFinish() {
        try {
            this.session.sendByteAndFlush(25);
            this.session.stop();
        } catch (IOException e) {
            e.printStackTrace();
            this.session.stop();
        }
    }

    /**
     * Packet code 22 carries the restart time shifted by timeOffset into the remote clock and goes
     * out through enqueue.
     */
    public final void sendRestart(long time) {
        try {
            System.out.println("Send restart");
            final PacketWriter packet = new PacketWriter(22);
            packet.out.writeLong(time+timeOffset);
            packet.out.flush();
            session.enqueue(packet);
        } catch (IOException error) {
            error.printStackTrace();
            Midlet.fatalError("Can't send restart command: "+error.getClass()+" with message "+error.getMessage());
        }
    }

    /**
     * Packet code 23 carries the current elapsed race time, so gameContext must be set.
     */
    public final void sendPause() {
        try {
            System.out.println("Send pause");
            final PacketWriter packet = new PacketWriter(23);
            packet.out.writeLong(gameContext.timer.getElapsed(1));
            packet.out.flush();
            session.enqueue(packet);
        } catch (IOException error) {
            error.printStackTrace();
            Midlet.fatalError("Can't send pause command: "+error.getClass()+" with message "+error.getMessage());
        }
    }

    /**
     * Packet code 24 has the same payload as pause: the elapsed race time read when unpausing.
     */
    public final void sendUnpause() {
        try {
            System.out.println("Send unpause");
            final PacketWriter packet = new PacketWriter(24);
            packet.out.writeLong(gameContext.timer.getElapsed(1));
            packet.out.flush();
            session.enqueue(packet);
        } catch (IOException error) {
            error.printStackTrace();
            Midlet.fatalError("Can't send unpause command: "+error.getClass()+" with message "+error.getMessage());
        }
    }
}
