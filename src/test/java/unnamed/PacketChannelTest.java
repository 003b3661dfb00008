/*
 * Drives a PacketChannel over pipes to check how it sends: queued packets keep their order, a
 * replaceable pending update is overwritten, and writes never interleave. The anonymous subclass
 * parks its channel thread inside handleCommand until commandDone is released, which lets a test
 * freeze sending at a chosen point. commandRead tells the test that the thread has arrived there,
 * and failed counts calls to handleError. Each packet is only its type byte, so the bytes read
 * from sent are the packet types in the order they went out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
    /**
     * All three start with no permits, so each acquire waits for a release from another thread.
     */
    private final Semaphore commandRead = new Semaphore(0), commandDone = new Semaphore(0), failed = new Semaphore(0);
    private PipedOutputStream toChannel;
    private DataInputStream sent;
    private PacketChannel channel;

    @Before
    public void open() throws IOException {
        PipedInputStream in = new PipedInputStream();
        toChannel = new PipedOutputStream(in);
        // A 4096-byte pipe buffer lets the channel write many packets before the test reads; the
        // default of 1024 would block sooner.
        PipedInputStream out = new PipedInputStream(4096);
        sent = new DataInputStream(out);
        channel = new PacketChannel("test", new DataInputStream(in), new DataOutputStream(new PipedOutputStream(out))) {
            public void handleCommand(int command) throws IOException {
                if (command == 0) {
                    // Command 0 goes to the base handler; aCommandThatFailsLetsTheSendersGoOn
                    // relies on that path reaching handleError.
                    super.handleCommand(command); // rejects it
                }
                commandRead.release();
                // Keeps the channel thread here until the test releases commandDone, so nothing is
                // sent meanwhile.
                commandDone.acquireUninterruptibly();
            }

            public void handleError(Exception e) {
                failed.release();
            }
        };
    }

    @After
    public void close() {
        channel.stop();
        // Releases a channel thread still parked in handleCommand, so it is not left blocked after
        // the test.
        commandDone.release();
    }

    private static PacketWriter packet(int type) throws IOException {
        return new PacketWriter(type);
    }

    // a packet of the given length, every byte its type
    private static PacketWriter packet(int type, int length) throws IOException {
        PacketWriter p = new PacketWriter(type);
        // The loop starts at 1 because the constructor has already written the type byte: length
        // 600 gives 600 bytes, all equal to the type.
        for (int i = 1; i < length; i++) {
            p.out.writeByte(type);
        }
        return p;
    }

    // the channel thread reads a command and stays in handleCommand: it sends nothing meanwhile
    private void holdWithACommand() throws Exception {
        // Any byte but 0 is an ordinary command here, so 9 parks the thread in handleCommand.
        toChannel.write(9);
        commandRead.acquire();
    }

    @Test(timeout = 5000)
    public void queuedPacketsLeaveInTheirOrderRoundTheRingEvenWhenItIsFull() throws Exception {
        // The helper thread frees the channel after 200 ms. The 600 enqueues therefore start
        // against a held thread and fill the queue, and must still come out in order once it
        // drains.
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
            // i % 200 keeps every type within one unsigned byte, so the value read back equals the
            // type.
            assertEquals(i % 200, sent.readUnsignedByte());
        }
    }

    @Test(timeout = 5000)
    public void aNewerUpdateReplacesTheWaitingOneUnlessThatOneMustGo() throws Exception {
        holdWithACommand();
        // Each update passed true replaces a waiting one: 3 displaces 2, and 4 displaces 3. Update
        // 4 is passed false, so it must go, and 5 does not replace it.
        channel.setPending(packet(2), true);
        channel.setPending(packet(3), true);
        channel.setPending(packet(4), false);
        channel.setPending(packet(5), true);
        channel.enqueue(packet(6));
        commandDone.release();
        assertEquals(6, sent.readByte()); // the queue goes before the update
        assertEquals(4, sent.readByte());
        // Update 5 was not kept waiting behind 4: the next byte out is 7.
        channel.setPending(packet(7), true); // 4 has gone: replaceable again
        assertEquals(7, sent.readByte());
    }

    @Test(timeout = 5000)
    public void aCommandBeingWrittenHoldsTheQueue() throws Exception {
        // sendByte writes the command without flushing, so the packet queued after it has to wait.
        channel.sendByte(1);
        Thread.sleep(20); // lets a pass of the thread that began before end
        channel.enqueue(packet(2));
        Thread.sleep(100);
        // After 100 ms only the command's one byte is in the pipe; the queued packet did not go
        // out before flush.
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
                    // Runs on its own thread because the send blocks while the channel thread sits
                    // in handleCommand.
                    channel.sendByteAndFlush(8);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        Thread.sleep(100);
        // Nothing has reached the pipe while the command is still being handled.
        assertEquals(0, sent.available());
        commandDone.release();
        assertEquals(8, sent.readByte());
    }

    @Test(timeout = 5000)
    public void aCommandThatFailsLetsTheSendersGoOn() throws Exception {
        // Command 0 takes the failing path; once handleError has run, a sender must not stay
        // blocked.
        toChannel.write(0);
        failed.acquire();
        channel.sendByteAndFlush(8);
        assertEquals(8, sent.readByte());
    }

    @Test(timeout = 5000)
    public void aSenderAndTheThreadNeverWriteAtTheSameTime() throws Exception {
        final Thread sender = Thread.currentThread();
        final ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // The sink pauses for 300 ms only when the sender's write is the first data in the sink.
        // That leaves the channel thread time to write in the middle of the sender's packet, if it
        // could.
        final PacketChannel writer = new PacketChannel("test", new DataInputStream(new ByteArrayInputStream(new byte[0])), new DataOutputStream(sink) {
            public void write(byte[] b, int off, int length) {
                sink.write(b, off, length);
                if (Thread.currentThread() == sender && sink.size() == length) {
                    pause(300); // the sender is halfway through its packet
                }
            }
        });
        final Semaphore queued = new Semaphore(0);
        new Thread() {
            public void run() {
                synchronized (writer) { // the channel thread waits here to take the packet, past its look at the flags
                    try {
                        writer.enqueue(packet(1, 600));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    pause(50);
                    // Lets the test thread start sendPacket while the monitor is still held, so
                    // both writers are ready when the block ends 100 ms later.
                    queued.release();
                    pause(100);
                }
            }
        }.start();
        queued.acquire();
        writer.sendPacket(packet(2, 600));
        // Waits until both 600-byte packets are fully in the sink.
        while (sink.size() < 1200) {
            Thread.sleep(10);
        }
        writer.stop();
        byte[] bytes = sink.toByteArray();
        for (int i = 0; i < bytes.length; i++) {
            // bytes[i - i % 600] is the first byte of the 600-byte block that holds i; any byte
            // from the other packet would differ from it.
            assertEquals("byte " + i, bytes[i - i % 600], bytes[i]); // each packet is whole
        }
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
