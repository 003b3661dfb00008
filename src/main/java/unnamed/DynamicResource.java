/*
 * Describes one type of map object: its name and class, frame size, origin, tint, grouping,
 * controller class and two outline polygons. A type is either read from a binary resource stream
 * or built in code. loadResources fills a static id table and a list from a stream, and getById,
 * getAll, unregister and clearAll work on that shared state. The outline getters build flipped and
 * rotated forms of the two areas on first request and keep them, while setPrimaryArea and
 * setSecondaryArea discard those caches. draw blits one frame of a horizontal image strip, loaded
 * lazily from a path built from the name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DynamicResource
{
  public String name;
  public DynamicResourceType resourceClass;
  /**
   * Set from bit 8 of the flags short in the stream form.
   */
  public boolean repeatable;
  /**
   * ARGB color; the stream constructor replaces a fully opaque alpha.
   */
  private int tint;
  /**
   * Frame size in pixels after scaling by Layout.getScale().
   */
  public short width;
  public short height;
  private CachedImage image;
  public String tag;
  /**
   * First byte of each stream record; stays 1 for the form built in code.
   */
  private int formatVersion;
  private Class controllerClass;
  private int originX;
  private int originY;
  /**
   * Key in byId. The form built in code uses Integer.MAX_VALUE.
   */
  private int id;
  private int dataSize;
  /**
   * Number of rotation steps in a full turn; sizes the variant caches.
   */
  public int variantCount;
  public int subtype;
  /**
   * Source outlines. The Polyline fields after them are caches derived from these and rebuilt on
   * demand.
   */
  private Polyline primaryArea = new Polyline();
  private Polyline secondaryArea = new Polyline();

  /**
   * Unflipped result of getSecondaryArea; null means it has not been built yet.
   */
  private Polyline secondaryCache = new Polyline();

  /**
   * Unflipped result of getPrimaryArea; null means it has not been built yet.
   */
  private Polyline primaryCache = new Polyline();

  /**
   * Flipped forms for each axis combination, built by transformArea with index 0.
   */
  private Polyline secondaryFlipX;

  private Polyline secondaryFlipY;

  private Polyline secondaryFlipXY;

  /**
   * Rotated variants by index, one array per flip combination, each of length variantCount.
   */
  private Polyline[] secondaryVariants;

  private Polyline[] secondaryFlipXVariants;

  private Polyline[] secondaryFlipYVariants;

  private Polyline[] secondaryFlipXYVariants;

  private Polyline primaryFlipX;

  private Polyline primaryFlipY;

  private Polyline primaryFlipXY;

  private Polyline[] primaryVariants;

  private Polyline[] primaryFlipXVariants;

  private Polyline[] primaryFlipYVariants;

  private Polyline[] primaryFlipXYVariants;
  /**
   * Every resource read since the last clearAll(true). loadResources clears byId but not this
   * list, so repeated loads add to it.
   */
  private static Vector allResources = new Vector();

  /**
   * Integer id to resource, filled by loadResources.
   */
  private static Hashtable byId = new Hashtable();
  public int groupId;

  /**
   * Largest id seen in any stream record; clearAll does not reset it.
   */
  private static int maxId = 0;

  /**
   * Builds a type in code from one polygon used for both areas, with zero variants.
   */
  public DynamicResource(Polyline enterPrimaryArea, int enterWidth, int enterHeight, int enterOriginX, int enterOriginY)
  {
    this.formatVersion = 1;
    this.id = 0;
    this.dataSize = 0;
    this.variantCount = 0;
    this.repeatable = false;
    this.tag = "";
    this.secondaryFlipX = null;
    this.secondaryFlipY = null;
    this.secondaryFlipXY = null;
    this.primaryFlipX = null;
    this.primaryFlipY = null;
    this.primaryFlipXY = null;
    // Integer.MAX_VALUE as id; this constructor does not put the type in byId.
    this.id = 2147483647;
    this.primaryArea = enterPrimaryArea;
    this.secondaryArea = enterPrimaryArea;
    // These calls reset every cache, so the getters rebuild from the given polygon.
    setPrimaryArea(enterPrimaryArea);
    setSecondaryArea(enterPrimaryArea);
    this.width = (short)enterWidth;
    this.height = (short)enterHeight;
    this.variantCount = 0;
    this.groupId = 0;
    this.originX = enterOriginX;
    this.originY = enterOriginY;
  }

  private DynamicResource(DataInputStream enterStream) throws IOException {
    this.formatVersion = 1;
    this.id = 0;
    this.dataSize = 0;
    this.variantCount = 0;
    this.repeatable = false;
    this.tag = "";
    this.secondaryFlipX = null;
    this.secondaryFlipY = null;
    this.secondaryFlipXY = null;
    this.primaryFlipX = null;
    this.primaryFlipY = null;
    this.primaryFlipXY = null;
    // Record layout is a version byte and a signed size short, followed by that many bytes of
    // body, which are parsed from a private buffer.
    this.formatVersion = enterStream.read();

    this.dataSize = enterStream.readShort();

    // readShort is signed, so a size above 32767 comes out negative and is rejected here as well.
    if (this.dataSize <= 0) {
      throw new IOException("Can't read dynamic resource type: bad data size field");
    }

    ByteArrayInputStream bStream;
    DataInputStream dStream;
    byte[] arrayOfByte = new byte[this.dataSize];

    int offset = 0;
    int tl = this.dataSize;
    // Keeps reading until the whole body is buffered, because one read may return fewer bytes. Any
    // fields after the tag inside the body are skipped this way, since the outer stream has
    // already moved past the whole record.
    do {
      int n = enterStream.read(arrayOfByte, offset, tl);
      tl -= n;
      offset += n;
    } while (tl > 0);
    bStream = new ByteArrayInputStream(arrayOfByte);
    dStream = new DataInputStream(bStream);
    this.id = dStream.readShort();
    if (this.id > maxId) {
      maxId = this.id;
    }
    // The class id must map to a DynamicResourceType, or loading fails.
    short resClassId = dStream.readShort();
    this.resourceClass = DynamicResourceType.findByClassId(resClassId);
    if (this.resourceClass == null) {
      throw new IOException("Bad dynamic resource class id (" + resClassId + ")");
    }
    this.name = dStream.readUTF();
    if (this.name == null) {
      throw new IOException("Bad dynamic resource name");
    }
    // Sizes are scaled to the display and rounded, so 32 at scale 1.5 becomes 48.
    this.width = ((short)MathUtil.round(dStream.readShort() * Layout.getScale().doubleValue()));
    this.height = ((short)MathUtil.round(dStream.readShort() * Layout.getScale().doubleValue()));

    this.variantCount = dStream.read();
    this.subtype = dStream.read();
    // One short of the body is read and dropped.
    dStream.readShort();
    // Any failure while reading either polygon is reported as a plain IOException.
    try {
      this.primaryArea = new Polyline(dStream);
      setPrimaryArea(this.primaryArea);
      this.secondaryArea = new Polyline(dStream);
      setSecondaryArea(this.secondaryArea);
    } catch (Exception ex) {
      throw new IOException("Can't load areas");
    }
    int i = dStream.readShort();
    // The low byte is the group id and bit 8 is the repeatable flag, so 0x0105 gives group 5,
    // repeatable.
    this.groupId = (i & 0xFF);

    this.repeatable = ((i >>> 8 & 0x1) != 0);

    // The controller class is looked up from a short index.
    this.controllerClass = Controller.loadClass(dStream.readShort());
    this.originX = MathUtil.round(dStream.readShort() * Layout.getScale().doubleValue());
    // A stored origin of zero means the center, so width 48 gives originX 24.
    if (this.originX == 0) {
      this.originX = (this.width / 2);
    }
    this.originY = MathUtil.round(dStream.readShort() * Layout.getScale().doubleValue());
    if (this.originY == 0) {
      this.originY = (this.height / 2);
    }

    int tInt = dStream.readInt();
    // a fully opaque tint is replaced by a mostly transparent one
    int alpha = (tInt & 0xFF000000) >>> 24;
    if (alpha == 255) {
      // Alpha 255 becomes 0x0A, which is 10 of 255, while the RGB bits stay.
      tInt = 167772160 | tInt & 0xFFFFFF;
    }
    this.tint = tInt;

    // A string is read and dropped before the tag.
    dStream.readUTF();
    this.tag = dStream.readUTF();

    if (this.formatVersion > 1) return;
    dStream.close();
  }

  public final String toString() {
    return "Resource type #" + this.id + " of class " + this.resourceClass + " name " + this.name;
  }

  /**
   * Returns null when no type with that id is registered.
   */
  public static DynamicResource getById(int enterTypeId)
  {
    return (DynamicResource)byId.get(new Integer(enterTypeId));
  }

  /**
   * Removes the entry only from byId. allResources keeps it, so getCount still includes it.
   */
  public static DynamicResource unregister(DynamicResource enterObjectResource) {
    return (DynamicResource)byId.remove(new Integer(enterObjectResource.id));
  }

  /**
   * Reads a signed short count and then that many records. Progress runs in steps of 100*i/count,
   * so four records give 0, 25, 50 and 75, followed by 100.
   */
  public static void loadResources(InputStream inStream, ProgressListener listener) throws IOException {
    byId.clear();
    DataInputStream dataInputStream = new DataInputStream(inStream);
    if (listener != null) {
      listener.setMessage(listener.localize("loading.dynrestypes", "Loading objects"));
      listener.setProgress(0);
    }
    int count = dataInputStream.readShort();
    for (int i = 0; i < count; i++) {
      DynamicResource localDynamicResource = new DynamicResource(dataInputStream);
      // A repeated id aborts the load, but put has already replaced the earlier entry in byId by
      // then.
      if (byId.put(new Integer(localDynamicResource.id), localDynamicResource) != null) {
        throw new IOException("Bad dynamic resource type id - already used (" + localDynamicResource.id + ")");
      }
      allResources.addElement(localDynamicResource);
      if (listener != null) {
        listener.setProgress(100 * i / count);
      }
    }
    if (listener != null)
      listener.setProgress(100);
  }

  /**
   * Counts allResources, which can differ from byId after unregister or repeated loads.
   */
  public static int getCount()
  {
    return allResources.size();
  }

  /**
   * Uses Hashtable enumeration order, so callers can't rely on id or file order.
   */
  public static DynamicResource[] getAll() {
    DynamicResource[] arrayOfDynamicResource = new DynamicResource[byId.size()];
    int n = 0;
    Enumeration localEnumeration = byId.elements();
    while (localEnumeration.hasMoreElements()) {
      DynamicResource localDynamicResource = (DynamicResource)localEnumeration.nextElement();
      arrayOfDynamicResource[(n++)] = localDynamicResource;
    }
    return arrayOfDynamicResource;
  }

  /**
   * Returns one shared cached Polyline for each flip combination, so a caller that changes it
   * changes it for every later caller. The unflipped form comes from the Polyline constructor on
   * primaryArea, and the flipped forms from transformArea with index 0.
   */
  public final Polyline getPrimaryArea(boolean enterFlipX, boolean enterFlipY)
  {
    if ((!enterFlipX) && (!enterFlipY)) {
      if (this.primaryCache == null) {
        this.primaryCache = new Polyline(this.primaryArea);
      }
      return this.primaryCache;
    }if ((enterFlipX) && (enterFlipY)) {
      if (this.primaryFlipXY == null)
        this.primaryFlipXY = transformArea(this.primaryArea, true, true, 0);
      return this.primaryFlipXY;
    }if (enterFlipX) {
      if (this.primaryFlipX == null)
        this.primaryFlipX = transformArea(this.primaryArea, true, false, 0);
      return this.primaryFlipX;
    }
    if (this.primaryFlipY == null) {
      this.primaryFlipY = transformArea(this.primaryArea, false, true, 0);
    }
    return this.primaryFlipY;
  }

  /**
   * index must be in 0..variantCount-1. With variantCount 0 the arrays are empty and any index
   * throws ArrayIndexOutOfBoundsException. Index 0 yields the flip alone, other indexes a rotation
   * followed by the flip, each cached per flip combination and index.
   */
  public final Polyline getPrimaryVariant(int enterIndex, boolean enterFlipX, boolean enterFlipY)
  {
    if ((!enterFlipX) && (!enterFlipY)) {
      if (this.primaryVariants == null) {
        this.primaryVariants = new Polyline[this.variantCount];
      }
      if (this.primaryVariants[enterIndex] == null) {
        this.primaryVariants[enterIndex] = transformArea(this.primaryArea, false, false, enterIndex);
      }
      return this.primaryVariants[enterIndex];
    }if ((enterFlipX) && (enterFlipY)) {
      if (this.primaryFlipXYVariants == null) {
        this.primaryFlipXYVariants = new Polyline[this.variantCount];
      }
      if (this.primaryFlipXYVariants[enterIndex] == null) {
        this.primaryFlipXYVariants[enterIndex] = transformArea(this.primaryArea, true, true, enterIndex);
      }
      return this.primaryFlipXYVariants[enterIndex];
    }if (enterFlipX) {
      if (this.primaryFlipXVariants == null) {
        this.primaryFlipXVariants = new Polyline[this.variantCount];
      }
      if (this.primaryFlipXVariants[enterIndex] == null) {
        this.primaryFlipXVariants[enterIndex] = transformArea(this.primaryArea, true, false, enterIndex);
      }
      return this.primaryFlipXVariants[enterIndex];
    }
    if (this.primaryFlipYVariants == null) {
      this.primaryFlipYVariants = new Polyline[this.variantCount];
    }
    if (this.primaryFlipYVariants[enterIndex] == null) {
      this.primaryFlipYVariants[enterIndex] = transformArea(this.primaryArea, false, true, enterIndex);
    }
    return this.primaryFlipYVariants[enterIndex];
  }

  /**
   * Same caching as getPrimaryArea, applied to the secondary polygon.
   */
  public final Polyline getSecondaryArea(boolean enterFlipX, boolean enterFlipY)
  {
    if ((!enterFlipX) && (!enterFlipY)) {
      if (this.secondaryCache == null) {
        this.secondaryCache = new Polyline(this.secondaryArea);
      }
      return this.secondaryCache;
    }if ((enterFlipX) && (enterFlipY)) {
      if (this.secondaryFlipXY == null)
        this.secondaryFlipXY = transformArea(this.secondaryArea, true, true, 0);
      return this.secondaryFlipXY;
    }if (enterFlipX) {
      if (this.secondaryFlipX == null)
        this.secondaryFlipX = transformArea(this.secondaryArea, true, false, 0);
      return this.secondaryFlipX;
    }
    if (this.secondaryFlipY == null) {
      this.secondaryFlipY = transformArea(this.secondaryArea, false, true, 0);
    }
    return this.secondaryFlipY;
  }

  /**
   * Same as getPrimaryVariant applied to the secondary polygon, with the same index range.
   */
  public final Polyline getSecondaryVariant(int enterIndex, boolean enterFlipX, boolean enterFlipY)
  {
    if ((!enterFlipX) && (!enterFlipY)) {
      if (this.secondaryVariants == null) {
        this.secondaryVariants = new Polyline[this.variantCount];
      }
      if (this.secondaryVariants[enterIndex] == null) {
        this.secondaryVariants[enterIndex] = transformArea(this.secondaryArea, false, false, enterIndex);
      }
      return this.secondaryVariants[enterIndex];
    }if ((enterFlipX) && (enterFlipY)) {
      if (this.secondaryFlipXYVariants == null) {
        this.secondaryFlipXYVariants = new Polyline[this.variantCount];
      }
      if (this.secondaryFlipXYVariants[enterIndex] == null) {
        this.secondaryFlipXYVariants[enterIndex] = transformArea(this.secondaryArea, true, true, enterIndex);
      }
      return this.secondaryFlipXYVariants[enterIndex];
    }if (enterFlipX) {
      if (this.secondaryFlipXVariants == null) {
        this.secondaryFlipXVariants = new Polyline[this.variantCount];
      }
      if (this.secondaryFlipXVariants[enterIndex] == null) {
        this.secondaryFlipXVariants[enterIndex] = transformArea(this.secondaryArea, true, false, enterIndex);
      }
      return this.secondaryFlipXVariants[enterIndex];
    }
    if (this.secondaryFlipYVariants == null) {
      this.secondaryFlipYVariants = new Polyline[this.variantCount];
    }
    if (this.secondaryFlipYVariants[enterIndex] == null) {
      this.secondaryFlipYVariants[enterIndex] = transformArea(this.secondaryArea, false, true, enterIndex);
    }
    return this.secondaryFlipYVariants[enterIndex];
  }

  /**
   * Drops every primary cache so the getters rebuild from the new polygon; the secondary caches
   * are left alone.
   */
  private void setPrimaryArea(Polyline enterPrimaryArea)
  {
    this.primaryArea = enterPrimaryArea;

    this.primaryCache = null;
    this.primaryFlipX = null;
    this.primaryFlipY = null;
    this.primaryFlipXY = null;
    this.primaryVariants = null;
    this.primaryFlipXVariants = null;
    this.primaryFlipYVariants = null;
    this.primaryFlipXYVariants = null;
  }

  private void setSecondaryArea(Polyline enterSecondaryArea) {
    this.secondaryArea = enterSecondaryArea;

    this.secondaryCache = null;
    this.secondaryFlipX = null;
    this.secondaryFlipY = null;
    this.secondaryFlipXY = null;
    this.secondaryVariants = null;
    this.secondaryFlipXVariants = null;
    this.secondaryFlipYVariants = null;
    this.secondaryFlipXYVariants = null;
  }

  /**
   * Builds a new Polyline from the shape and transforms it in place. With variantCount 8 and index
   * 3 the rotation is 360*3/8 = 135 degrees. The degree value uses integer division, so 7 variants
   * step by 51 degrees rather than 51.43.
   */
  private Polyline transformArea(Polyline enterShape, boolean enterFlipX, boolean enterFlipY, int enterIndex)
  {
    Polyline localPolyline = new Polyline(enterShape);
    if (enterIndex == 0) {
      MathUtil.flip(localPolyline, localPolyline, enterFlipX, enterFlipY, this.width, this.height);
    }
    else {
      // variants are rotations around the origin in equal steps
      MathUtil.rotate(localPolyline, localPolyline, getOriginX(false), getOriginY(false), Math.toRadians(360 * enterIndex / this.variantCount));
      // The rotation uses the unflipped origin, and the flip then mirrors within width and height.
      MathUtil.flip(localPolyline, localPolyline, enterFlipX, enterFlipY, this.width, this.height);
    }
    return localPolyline;
  }

  /**
   * Creates a new controller by reflection from the stored class and attaches the object and
   * parameter to it. Returns null when the type has no controller class, or when instantiation or
   * attach throws, after printing a warning.
   */
  public final Controller createController(WorldObject enterObject, DynamicMap enterMap, int enterParam)
  {
    if (this.controllerClass == null) {
      return null;
    }
    try
    {
      Controller localObject = (Controller)this.controllerClass.newInstance();
      localObject.attach(enterObject, enterParam);
      return localObject;
    } catch (Exception localException) {
      System.err.println("WARNING: Can't create controller (" + this.controllerClass + ")");
    }
    return null;
  }

  /**
   * Index of the controller class as Controller knows it.
   */
  public final int getControllerId()
  {
    return Controller.indexOfClass(this.controllerClass);
  }

  /**
   * A flipped origin is measured from the other edge, so width 40 with originX 10 gives 30.
   */
  public final int getOriginX(boolean enterFlippedX) {
    if (enterFlippedX) {
      return this.width - this.originX;
    }
    return this.originX;
  }

  public final int getOriginY(boolean enterFlippedY) {
    if (enterFlippedY) {
      return this.height - this.originY;
    }
    return this.originY;
  }

  /**
   * The image is a strip of frames side by side, each width pixels wide, so frame 2 of a 16-pixel
   * type starts at x 32. Flip flags come from CachedImage.encodeFlags.
   */
  public final void draw(Graphics enterGraphics, int enterX, int enterY, int enterFrame, boolean enterFlippedX, boolean enterFlippedY)
  {
    Image localImage = getImage().getImage();
    if (localImage != null) {
      enterGraphics.drawRegion(localImage, this.width * enterFrame, 0, this.width, this.height, CachedImage.encodeFlags(enterFlippedX, enterFlippedY), enterX, enterY, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      // no image: draw a red placeholder frame
      enterGraphics.setColor(16711680);
      enterGraphics.drawRect(enterX, enterY, this.width, this.height);
    }
  }

  /**
   * Loaded lazily on first use and then kept; the path is built from the name.
   */
  public final CachedImage getImage()
  {
    if (this.image == null) {
      this.image = new CachedImage("/pkgs/imgs/" + this.name + ".gpf");
    }
    return this.image;
  }

  /**
   * Always empties the id table, and empties the list only when asked.
   */
  public static void clearAll(boolean enterClearResource)
  {
    byId.clear();
    if (enterClearResource)
      allResources.removeAllElements();
  }
}
