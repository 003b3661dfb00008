/*
 * Keeps a static table that maps integer class ids to named type entries, filled from a binary
 * stream. load clears the table, reads a short entry count, then reads a short id and a UTF class
 * name for each entry, and reports percentage progress when a listener is given. A repeated id
 * throws an IOException. findByClassId looks entries up by id, maxClassId tracks the highest id
 * seen, and clearAll empties the table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class DynamicResourceType {

  private int classId;

  private static int maxClassId;

  /**
   * Keyed by Integer id, with DynamicResourceType values; the constructor does not add to it, only
   * load does.
   */
  private static Hashtable registry = new Hashtable();

  public String className;

  private DynamicResourceType(final int classId, final String className) {
    this.classId = classId;
    this.className = className;
    if (classId > maxClassId) {
      maxClassId = classId;
    }
  }

  public static DynamicResourceType findByClassId(final int id) {
    return (DynamicResourceType) registry.get(new Integer(id));
  }

  public static void load(final InputStream in, final ProgressListener progress)
      throws IOException {
    registry.clear();
    final DataInputStream dataInput = new DataInputStream(in);
    if (progress != null) {
      progress.setMessage(progress.localize("loading.dynresclasses",
          "Loading object classes"));
      progress.setProgress(0);
    }
    final short typesCount = dataInput.readShort();
    for (int i = 0; i < typesCount; ++i) {
      final short id = dataInput.readShort();
      if (id > maxClassId) {
        maxClassId = id;
      }
      final String className = dataInput.readUTF();
      // Hashtable.put returns the previous mapping, so a non-null result means the id appeared
      // earlier in the stream; the new entry has already replaced the old one when the exception
      // is thrown.
      if (registry.put(new Integer(id), new DynamicResourceType(id,
          className)) != null) {
        throw new IOException(
            "Bad dynamic resource type class id - already used (" + id + ")");
      }
      if (progress != null) {
        // Progress is the share of entries done before this one: with 4 entries it reports 0, 25,
        // 50, 75, and then 100 after the loop.
        progress.setProgress(100 * i / typesCount);
      }
    }
    if (progress != null) {
      progress.setProgress(100);
    }
  }

  public final String toString() {
    return "Dynamic resource class \"" + this.className + "\" id=" + this.classId;
  }

  public static void clearAll() {
    registry.clear();
  }
}
