/*
 * Reads a list of race entries from a binary stream: a short count followed by that many records,
 * each parsed field by field in a fixed order by the private constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class EntryRecord
{
    public String name;
    public int opponentCar;
    public String opponentImage;
    public int frameWidth;
    public int frameHeight;
    public int opponentVariant;
    public int opponentTint;
    public int track;
    public int bet;
    public int prize;
    public int laps;
    public int kind;
    public int timeLimit;

    /**
     * Field order must match the stream exactly; the bytes read at two points without being stored
     * are skipped to keep alignment.
     */
    private EntryRecord(DataInputStream stream) throws IOException
    {
        name = stream.readUTF();
        stream.readByte();
        opponentCar = stream.readInt();
        opponentImage = stream.readUTF();
        frameWidth = stream.readShort();
        frameHeight = stream.readShort();
        opponentVariant = stream.readInt();
        opponentTint = stream.readByte();
        stream.readByte();
        track = stream.readByte();
        // In the stream, prize comes before bet.
        prize = stream.readInt();
        bet = stream.readInt();
        laps = stream.readByte();
        kind = stream.readByte();
        // Stored in milliseconds, so a stored 90 becomes 90000.
        timeLimit = stream.readShort() * 1000;
    }

    public static EntryRecord[] readAll(InputStream stream) throws IOException
    {
        Vector items = new Vector();
        DataInputStream input;
        // The count is a signed short; a negative value makes the loop run zero times and gives an
        // empty array.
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
