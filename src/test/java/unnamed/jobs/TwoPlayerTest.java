package unnamed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.intel.bluetooth.rmi.Server;

/**
 * Job 9: a two-player session over BlueCove's emulated Bluetooth, through the real
 * BluetoothConnector: this JVM's phone creates the game, a guest phone (Phone.main in a JVM of its
 * own) joins it, both pick a car, and in the race each side's keys drive its own car on the host,
 * the guest shows the host's car moving, and the host's Quit ends the guest's race too.
 */
public class TwoPlayerTest {
    private Process guest;

    @Test
    public void twoPlayersRaceOverBluetooth() throws Exception {
        ServerSocket free = new ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        Server.start(port); // the emulated stack's registry

        Phone.mainMenu(null, "Host");
        Object network = Phone.play(2, "NetworkMenu");
        Phone.press("SELECT"); // Create game
        Phone.until(network, "mode", 1);

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        guest = new ProcessBuilder(java, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port, Phone.class.getName()).redirectErrorStream(true).start();
        final BlockingQueue lines = new LinkedBlockingQueue();
        final BufferedReader out = new BufferedReader(new InputStreamReader(guest.getInputStream()));
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        lines.add(line);
                        if (!line.startsWith("cars")) {
                            System.out.println("guest: " + line);
                        }
                    }
                } catch (Exception e) {
                    lines.add(e.toString());
                }
            }
        }.start();

        Phone.until(network, "mode", 3); // a connection asks to be accepted
        Phone.press("SOFT1"); // Yes
        Phone.await("TrainingScreen"); // the host picks the track and laps
        Phone.press("SOFT1");
        Phone.await("RacePrepareThread$1"); // the host's garage
        Phone.press("SOFT1");
        Object race = Phone.await("RaceGame");
        assertEquals("race", next(lines, "race"));
        Object[] cars = (Object[]) Phone.get(race, "cars");
        assertEquals(2, cars.length);
        assertEquals("Guest", Phone.call(Phone.call("Subject", "getSubject", Integer.valueOf(2)), "getName"));

        // the guest holds UP: its car moves on the host; the host's car moves on the guest
        int[] start = { Phone.number(Phone.get(cars[0], "position"), "x"), Phone.number(Phone.get(cars[1], "position"), "x") };
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (Phone.number(Phone.get(cars[1], "position"), "x") < start[1] + 50 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the guest's car stands on the host", Phone.number(Phone.get(cars[1], "position"), "x") >= start[1] + 50);
        Phone.hold("UP", true); // the host's car is let go 7.5 s after the guest's
        end = System.currentTimeMillis() + Phone.WAIT;
        while (Integer.parseInt(next(lines, "cars").split(" ")[1]) < start[0] + 50) {
            assertTrue("the host's car stands on the guest", System.currentTimeMillis() < end);
        }
        Phone.hold("UP", false);

        Phone.press("SOFT2"); // Quit
        Phone.await("NetworkMenu");
        next(lines, "end");
        assertTrue(guest.waitFor(Phone.WAIT, TimeUnit.MILLISECONDS));
        assertEquals(0, guest.exitValue());
    }

    // the next line of the guest that starts with the word
    private static String next(BlockingQueue lines, String word) throws Exception {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (System.currentTimeMillis() < end) {
            String line = (String) lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(word)) {
                return line;
            }
        }
        throw new AssertionError("the guest did not say " + word);
    }

    @After
    public void end() {
        if (guest != null) {
            guest.destroy();
        }
    }
}
