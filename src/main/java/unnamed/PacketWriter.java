package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Поток записи блока данных, который затем можно прочитать
 * через <code>openReader()</code>.
 */
public final class PacketWriter {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(16);
    public DataOutputStream out = new DataOutputStream(buffer);
    public PacketWriter(int type) throws IOException {
        out.writeByte(type);
    }
    /**
     * Возвращает поток чтения уже записанных данных.
     */
    public final DataInputStream openReader() throws IOException {
        out.flush();
        return new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
    }
}
