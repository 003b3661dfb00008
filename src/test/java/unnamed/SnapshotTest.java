/*
 * Joins a host MultiplayerRaceLink to a client RemotePlayer through a pipe that carries only
 * host-to-client bytes. Each side has its own track built from OBJECTS. On the host, car 1 is
 * driven and given set values, and the crate gets a new frame and status. onReset then sends the
 * snapshot, and the client's CommandHandler thread applies it. The test waits for the client timer
 * to show the host's elapsed 12345 ms, compares car and crate field by field, and stops both
 * channel threads even on failure.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import dare.mobile.CarController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

/** The host's snapshot (MultiplayerRaceLink.onReset) as the client's CommandHandler applies it. */
public class SnapshotTest {
    /**
     * A StreamConnection that hands back the given streams; close does nothing, so the test keeps
     * control of the pipes.
     */
    private static StreamConnection connection(final InputStream in, final OutputStream out) {
        return new StreamConnection() {
            public InputStream openInputStream() {
                return in;
            }

            public DataInputStream openDataInputStream() {
                return new DataInputStream(in);
            }

            public OutputStream openOutputStream() {
                return out;
            }

            public DataOutputStream openDataOutputStream() {
                return new DataOutputStream(out);
            }

            public void close() {
            }
        };
    }

    /**
     * Both sides load the same objects so that object indices match between host and client.
     */
    private static final int[][] OBJECTS = { { Fixture.CAR, 100, 100, -1, 1 }, { Fixture.CAR, 100, 200, -1, 2 }, { Fixture.CRATE, 300, 300, 0, 0 } };

    @Test(timeout = 10000)
    public void theClientTakesOverEveryFieldTheHostSends() throws Exception {
        // 4096 bytes of pipe room lets the host write the snapshot before the client reads it.
        PipedInputStream clientIn = new PipedInputStream(4096);
        PipedOutputStream toClient = new PipedOutputStream(clientIn);
        // the client as RemotePlayer sets it up once connected (its HELLO is not part of this)
        RemotePlayer client = (RemotePlayer) Fixture.allocate(RemotePlayer.class);
        // The channel is set by reflection because RemotePlayer's constructor never ran; the
        // client's output goes to a buffer nobody reads.
        Fixture.field(RemotePlayer.class, "channel").set(client,
                new CommandHandler(client, "client", new DataInputStream(clientIn), new DataOutputStream(new ByteArrayOutputStream()), null, client));
        RaceGame clientRace = Fixture.race();
        clientRace.track = Fixture.track(OBJECTS);
        // The client's timer is built with false; the host's timer below is built with true.
        clientRace.timer = new RaceTimer(clientRace.track.playerConfig, clientRace.track.dynamicMap.cars, 1, false, clientRace);
        RemotePlayer.setRace(client, clientRace);

        // The host reads from an empty stream and writes into the client's pipe.
        MultiplayerRaceLink host = new MultiplayerRaceLink("host", connection(new ByteArrayInputStream(new byte[0]), toClient), null);
        RaceGame hostRace = Fixture.race();
        hostRace.track = Fixture.track(OBJECTS);
        hostRace.timer = new RaceTimer(hostRace.track.playerConfig, hostRace.track.dynamicMap.cars, 1, true, hostRace);
        // The value the client side waits for below.
        hostRace.timer.setElapsed(12345, 1);
        Fixture.field(MultiplayerRaceLink.class, "gameContext").set(host, hostRace);
        try {
            CarController car = hostRace.track.dynamicMap.cars[1];
            car.pressAccelerate();
            car.pressLeft();
            // 15 ticks with accelerate and left held give the car a position, angle and direction
            // of motion that come from driving.
            for (int i = 0; i < 15; i++) {
                car.owner.onEvent(hostRace.track);
            }
            car.carType = 11;
            car.maxSpeed = 700;
            car.direction = 3;
            car.frontGrip = 55;
            car.rearGrip = 66;
            WorldObject crate = hostRace.track.dynamicMap.getObject(2);
            crate.setFrameIndex(1);
            // Status -3 is set through the crate's type index, which is also how the client looks
            // the crate up.
            hostRace.track.dynamicMap.setObjectPosition(crate.behavior.typeIndex, -3);
            // The sprite buffers are reset and filled, crate first and then the car, before
            // onReset reads them.
            Layout.reset();
            Layout.bufferSprite(crate); // a non-car first: its filler bytes
            Layout.bufferSprite(car.owner);
            Layout.swapBuffers();
            Layout.addSprite(crate);
            host.onReset();

            // The client thread applies the snapshot on its own; polling stops when car 1's time
            // matches, and the test's timeout bounds the wait.
            while (clientRace.timer.getElapsed(1) != 12345) {
                Thread.sleep(10);
            }
            CarController mirror = clientRace.track.dynamicMap.cars[1];
            assertEquals(car.owner.worldX, mirror.owner.worldX);
            assertEquals(car.owner.worldY, mirror.owner.worldY);
            assertEquals(car.owner.angle, mirror.owner.angle);
            assertEquals(car.owner.angle, mirror.heading, 0);
            // The client receives the host's moveDirection rounded through MathUtil.round.
            assertEquals(MathUtil.round(car.moveDirection), mirror.moveDirection, 0);
            assertEquals(11, mirror.carType);
            assertEquals(700, mirror.maxSpeed);
            // The host's direction 3 shows up as the client's colour index.
            assertEquals(3, mirror.getColorIndex());
            assertEquals(55, mirror.frontGrip);
            assertEquals(66, mirror.rearGrip);
            WorldObject mirrorCrate = clientRace.track.dynamicMap.getLoadedObject(crate.behavior.typeIndex);
            assertEquals(-3, mirrorCrate.status);
            assertEquals(1, mirrorCrate.getFrameIndex());
        } finally {
            // Stops both channel threads so that neither outlives the test.
            RemotePlayer.getChannel(client).stop();
            ((PacketChannel) Fixture.get(host, "session")).stop();
        }
    }
}
