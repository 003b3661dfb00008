/*
 * Runs a background thread that shares one input/output stream pair between incoming single-byte
 * commands and outgoing packets. Callers add packets with enqueue into a 256-slot ring that the
 * thread drains in arrival order, or hand over one latest update with setPending, which is sent
 * only when the ring is empty. The reading and writing flags act as a shared busy signal: the
 * thread and the send methods each wait until both are clear before touching the streams. Incoming
 * bytes take priority over queued packets, and queued packets over the pending update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

public class PacketChannel implements Runnable {

    /**
     * Ring buffer filled downward: tail is the slot of the newest packet and head the oldest, both
     * wrapping from 0 to length-1.
     */
    private PacketWriter[] queue;
    private PacketWriter pending;
    private int tail = 0;
    private int head = 0;
    public DataInputStream inputStream;
    public DataOutputStream outputStream;
    private volatile boolean running = false;
    private volatile boolean reading = false;
    private volatile boolean writing = false;
    /**
     * False while the pending update must not be overwritten by a replaceable one; see setPending.
     */
    private boolean canReplace = true;
   

    public PacketChannel(String title,
            DataInputStream inputStream,
            DataOutputStream outputStream) {
            
        queue =new PacketWriter[256];
        
        running = false;

        this.inputStream = inputStream;
        this.outputStream = outputStream;
        
        running = true;
        // The worker starts here, after the streams are assigned, and loops until stop clears
        // running.
        Thread thread = new Thread(this);
        thread.start();
    }

    
    public final synchronized void enqueue(PacketWriter packet) {
        // Waits in 10 ms steps while the slot below tail still holds the oldest packet, meaning
        // all 256 slots are full; wait releases the monitor so the thread can dequeue meanwhile.
        if (tail > 0) {
            while (head == tail - 1) { // the buffer is full; wait some
                try {
                    wait(10);
                } catch (InterruptedException e) {}
            }
            tail--;
            queue[tail] = packet;
        } else {
            while (head == queue.length - 1) {
                try {
                    wait(10);
                } catch (InterruptedException e) {}
            }

		tail = queue.length - 1;
            queue[tail] = packet;
        }

        // When the ring was empty, head sits on a cleared slot; moving it to the new packet makes
        // that packet the next one dequeued. Example: after one send, head == tail == 255, so the
        // next enqueue writes slot 254 and head becomes 254.
        if (queue[head] == null) // empty
        {
            head = tail;
        }
    }


    /**
     * Returns null when empty. head moves down only when another packet remains, so after the last
     * one head equals tail on an empty slot.
     */
    private synchronized PacketWriter dequeue() {
        PacketWriter packet;
        if ((packet = queue[head]) != null) {
            queue[head] = null;
            if (head != tail) {
                if (head > 0) {
                    head--;
                } else {
                    head = queue.length - 1;
                }
            }
        }
        return(packet);
    }

    /**
     * Called by the thread for every byte it reads; this version rejects every command, and run
     * reports the IOException through handleError.
     */
    public void handleCommand(int command) throws IOException {
        System.out.println("Command: " + command);
        throw new IOException("Bad command: " + command);
    }

    public final void stop() {
        running = false;
    }

    
    /**
     * Leaves writing set, which blocks the thread and every other send until flush is called.
     */
    public final void sendByte(int command) throws IOException {
        while (!claim(false)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }
        (outputStream).writeByte(command);
    }

    public final void sendByteAndFlush(int command) throws IOException {
        while (!claim(false)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }
        try {
            (outputStream).writeByte(command);
            (outputStream).flush();
        } finally {
            writing = false;
        }
    }

    public final void sendPacket(PacketWriter packet) throws IOException {
        while (!claim(false)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }
        try {
            MathUtil.copyStream(packet.openReader(), (outputStream));
            (outputStream).flush();
        } finally {
            writing = false;
        }
    }


    public final void flush() throws IOException {
        (outputStream).flush();
        writing = false;
    }


    /**
     * A replaceable update never overwrites one marked non-replaceable; a non-replaceable update
     * can overwrite either kind.
     */
    public final synchronized void setPending(PacketWriter pending, boolean canReplace) {
        if (this.canReplace ||!this.canReplace && !canReplace) {
            this.pending = pending;
            this.canReplace = canReplace;
        }
    }

    /**
     * Sets reading or writing when neither is set, in one step, so that the thread and a sender
     * never take the streams at the same time.
     */
    private synchronized boolean claim(boolean read) {
        if (reading || writing) {
            return false;
        }
        if (read) {
            reading = true;
        } else {
            writing = true;
        }
        return true;
    }

    public void handleError(Exception e) {
        e.printStackTrace();
    }

    public void run() {
        System.out.println("Thread started");
        while (running) {
            
            try {
                if (!writing &&!reading &&
                        (inputStream).available() > 0 && claim(true)) {
         
                    int command;
                    try {
                        command = (inputStream).read();
                        // reading stays set through handleCommand, so the send methods and the
                        // send branches below wait until the command is processed.
                        handleCommand(command);
                    } catch (InterruptedIOException e) {
                    } finally {
                        reading = false;
                    }
                } else if (claim(false)) {
                    try {
                        PacketWriter packet;
                        if ((packet = dequeue()) != null) {
                            DataInputStream stream = packet.openReader();
                            MathUtil.copyStream(stream, (outputStream));
                            (outputStream).flush();
                        } else if (pending != null) { // Send newest update
                            DataInputStream stream;
                            // the update is taken and cleared in one step with setPending, so an
                            // update set during the send is kept for a later pass.
                            synchronized (this) {
                                // Sending a non-replaceable update allows replacement again and clears
                                // Layout's sprite list.
                                if (!canReplace) {
                                    canReplace = true;
                                    Layout.clearSprites();
                                }
                                stream = pending.openReader();
                                pending = null;
                            }
                            MathUtil.copyStream(stream, (outputStream));
                            (outputStream).flush();
                        }
                    } finally {
                        writing = false;
                    }
                }
            } catch (Exception e) {
                // Errors raised after stop are not reported.
                if (running) {
                    System.out.println("Command processor error: " +
                            e.getClass() + " with message " + e.getMessage());   
                    handleError(e);
                }
            }
        }

    }
}
