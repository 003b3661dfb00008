package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class EntryRecord
{
    public String name;
    public int sequence;
    public String label;
    public int width;
    public int height;
    public int startTick;
    public int mode;
    public int group;
    public int extent;
    public int offset;
    public int priority;
    public int weight;
    public int delayMs;

    private EntryRecord(DataInputStream stream) throws IOException
    {
        name = stream.readUTF();
        stream.readByte();
        sequence = stream.readInt();
        label = stream.readUTF();
        width = stream.readShort();
        height = stream.readShort();
        startTick = stream.readInt();
        mode = stream.readByte();
        stream.readByte();
        group = stream.readByte();
        offset = stream.readInt();
        extent = stream.readInt();
        priority = stream.readByte();
        weight = stream.readByte();
        delayMs = stream.readShort() * 1000;
    }

    public static EntryRecord[] readAll(InputStream stream) throws IOException
    {
        Vector items = new Vector();
        DataInputStream input;
        short count = (input = new DataInputStream(stream)).readShort();

        for (int i = 0; i < count; i++)
        {
            EntryRecord loc = new EntryRecord(input);
            items.addElement(loc);
        }

        EntryRecord[] result = new EntryRecord[items.size()];
        items.copyInto(result);
        return result;
    }
}
