/*
 * Base type for behaviour objects bound to a WorldObject. A fixed name table maps a numeric type
 * index to a class loaded by reflection, and maps a class back to its index. attach stores the
 * owner and index, and the position getters read that owner, so attach must come first. The
 * remaining methods return neutral defaults: nothing accepted, moves allowed, not crashable, zero
 * mass and force, and no argument parsing or stepping.
 */
package unnamed;

public class Controller
{
    /**
     * Index 0 is the placeholder meaning no controller; other entries are simple class names
     * resolved in the dare.mobile package.
     */
    private static String[] controllerNames;
    public WorldObject owner;
    public short typeIndex;

    static {
        Controller.controllerNames = new String[] { "<EMPTY CONTROLLER>", "CarController", "CrashableController" };
    }

    public Controller() {
        this.typeIndex = -1;
    }

    /**
     * Returns null for the placeholder and for any name that cannot be loaded, logging the latter
     * to standard error; an index outside the table throws.
     */
    public static Class loadClass(final int n) {
        final String s;
        if ((s = Controller.controllerNames[n]).equals("<EMPTY CONTROLLER>")) {
            return null;
        }
        try {
            return Class.forName("dare.mobile." + s);
        }
        catch (Exception ex) {
            System.err.println("WARNING: Can't create controller (" + s + ") - " + ex.getClass());
            return null;
        }
    }

    /**
     * Matches a class whose name ends in a dot plus the table entry, so the package is ignored;
     * null or no match returns 0, the placeholder.
     */
    public static int indexOfClass(final Class clazz) {
        if (clazz == null) {
            return 0;
        }
        for (int i = 0; i < Controller.controllerNames.length; ++i) {
            if (clazz.getName().endsWith("." + Controller.controllerNames[i])) {
                return i;
            }
        }
        return 0;
    }

    public final void attach(final WorldObject owner, final int typeIndex) {
        this.owner = owner;
        // Stored as a short; it stays -1 until attach is called.
        this.typeIndex = (short)typeIndex;
    }

    public boolean accepts(final WorldObject worldObject, final Track track) {
        return false;
    }

    public boolean allowsMove(final DynamicMap dynamicMap, final WorldObject worldObject, final WorldObject worldObject2, final Point velocity, final Point point, final Point point2) {
        return true;
    }

    public boolean isCrashable(final DynamicMap dynamicMap, final WorldObject worldObject, final WorldObject worldObject2, final Point point, final Point point2, final boolean b, final int n) {
        return false;
    }

    public double getMass() {
        return 0.0;
    }

    public double getPositionX() {
        return this.owner.getScreenX();
    }

    public double getPositionY() {
        return this.owner.getScreenY();
    }

    public double getMaxForce() {
        return 0.0;
    }

    /**
     * Parses the owner's label; an IllegalArgumentException is logged as a warning instead of
     * propagating.
     */
    public void applyItemArgs() {
        try {
            this.parseArgs(this.owner.label);
        }
        catch (IllegalArgumentException ex) {
            Log.warning("Can't parse controller arguments for item (" + ex.getMessage() + ")", ex);
        }
    }

    public void parseArgs(final String s) {
    }

    public int getLogicX() {
        return this.owner.worldX;
    }

    public int getLogicY() {
        return this.owner.worldY;
    }

    public void setPosition(final double n, final double n2) {
    }

    public void onStep(final DynamicMap dynamicMap) {
    }
}
