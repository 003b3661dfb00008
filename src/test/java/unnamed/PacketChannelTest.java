package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The channel over piped streams; each packet here is its one type byte. */
public class PacketChannelTest {
    private final Semaphore commandRead = new Semaphore(0), commandDone = new Semaphore(0);
    private PipedOutputStream toChannel;
    private DataInputStream sent;
    private PacketChannel channel;

    @Before
    public void open() throws IOException {
        PipedInputStream in = new PipedInputStream();
        toChannel = new PipedOutputStream(in);
        PipedInputStream out = new PipedInputStream(4096);
        sent = new DataInputStream(out);
        channel = new PacketChannel("test", new DataInputStream(in), new DataOutputStream(new PipedOutputStream(out))) {
            public void handleCommand(int command) {
                commandRead.release();
                commandDone.acquireUninterruptibly();
            }
        };
    }

    @After
    public void close() {
        channel.stop();
        commandDone.release();
    }

    private static PacketWriter packet(int type) throws IOException {
        return new PacketWriter(type);
    }

    // the channel thread reads a command and stays in handleCommand: it sends nothing meanwhile
    private void holdWithACommand() throws Exception {
        toChannel.write(9);
        commandRead.acquire();
    }

    @Test(timeout = 5000)
    public void queuedPacketsLeaveInTheirOrderRoundTheRingEvenWhenItIsFull() throws Exception {
        holdWithACommand();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                commandDone.release();
            }
        }.start();
        for (int i = 0; i < 600; i++) {
            channel.enqueue(packet(i % 200));
        }
        for (int i = 0; i < 600; i++) {
            assertEquals(i % 200, sent.readUnsignedByte());
        }
    }

    @Test(timeout = 5000)
    public void aNewerUpdateReplacesTheWaitingOneUnlessThatOneMustGo() throws Exception {
        holdWithACommand();
        channel.setPending(packet(2), true);
        channel.setPending(packet(3), true);
        channel.setPending(packet(4), false);
        channel.setPending(packet(5), true);
        channel.enqueue(packet(6));
        commandDone.release();
        assertEquals(6, sent.readByte()); // the queue goes before the update
        assertEquals(4, sent.readByte());
        channel.setPending(packet(7), true); // 4 has gone: replaceable again
        assertEquals(7, sent.readByte());
    }

    @Test(timeout = 5000)
    public void aCommandBeingWrittenHoldsTheQueue() throws Exception {
        channel.sendByte(1);
        Thread.sleep(20); // lets a pass of the thread that began before end
        channel.enqueue(packet(2));
        Thread.sleep(100);
        assertEquals(1, sent.available());
        channel.flush();
        assertEquals(1, sent.readByte());
        assertEquals(2, sent.readByte());
    }

    @Test(timeout = 5000)
    public void aCommandBeingReadHoldsTheSenders() throws Exception {
        holdWithACommand();
        new Thread() {
            public void run() {
                try {
                    channel.sendByteAndFlush(8);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        Thread.sleep(100);
        assertEquals(0, sent.available());
        commandDone.release();
        assertEquals(8, sent.readByte());
    }
}
