/*
 * Starts a career race once the player picks a car in the garage. onSelect shows the loading
 * screen and, on a background thread, builds car type, variant and tint arrays from the choice and
 * the race record. It then asks the midlet to start a game server with no remote connections. The
 * static getters give the anonymous thread access to the private fields.
 */
package unnamed;

import dare.mobile.Midlet;

import javax.microedition.io.StreamConnection;

public final class RaceStarter extends GarageScreen {
    private final EntryRecord race;
    private final ResourceDescriptor track;
    private final int raceMode;
    private final CareerScreen parentScreen;

    public RaceStarter(CareerScreen parentScreen, Midlet midlet, MenuScreen parent, int x, int y, boolean backEvent, NetworkMenu networkMenu, EntryRecord race, ResourceDescriptor track, int raceMode) {
        super(midlet, parent, x, y, backEvent, networkMenu);
        this.parentScreen = parentScreen;
        this.race = race;
        this.track = track;
        this.raceMode = raceMode;
    }
    public final void onSelect(final int carType, final int variant, final int tint) {
        Midlet.show(Midlet.getLoadingScreen());
        (new Thread() {
            public final void run() {
                try {
                    // A nonzero time limit marks a time trial; for example, a limit of 90 gives
                    // count 1 and no opponent slot.
                    boolean timeTrial = getRace(RaceStarter.this).timeLimit != 0;
                    String mapFile = getTrack(RaceStarter.this).mapFile;
                    // one slot for a time trial (a time limit is set), otherwise a second slot for the configured opponent
                    int count = timeTrial ? 1 : 2;
                    // The three arrays are parallel: slot 0 holds the player's pick and slot 1
                    // holds the race's opponent.
                    int[] variants = new int[count];
                    int carTypes[] = new int[count];
                    int tints[] = new int[count];
                    carTypes[0] = carType;
                    variants[0] = variant;
                    tints[0] = tint;
                    if (!timeTrial) {
                        carTypes[1] = getRace(RaceStarter.this).opponentCar;
                        variants[1] = getRace(RaceStarter.this).opponentVariant;
                        tints[1] = getRace(RaceStarter.this).opponentTint;
                    }
                    // The array length becomes the racer count, and the map path is the track's
                    // file under /pkgs/maps/. The prize is 0 when CareerScreen.isLocal is true for
                    // the parent screen; otherwise the race's prize is passed.
                    try {
                        ((Midlet) RaceStarter.this.midlet).startGameServer(getParentScreen(RaceStarter.this), carTypes.length, "/pkgs/maps/"+mapFile, new StreamConnection[0], carTypes, variants, tints, getTrack(RaceStarter.this).index, getRaceMode(RaceStarter.this), getRace(RaceStarter.this).laps, CareerScreen.isLocal(getParentScreen(RaceStarter.this)) ? 0 : getRace(RaceStarter.this).prize, getRace(RaceStarter.this).name, getRace(RaceStarter.this).timeLimit);
                    } catch (Exception e) {
                        System.err.println("Can' t start race");
                        e.printStackTrace();
                        Midlet.fatalError("Can't start race (" + e.getClass() + " with message " + e.getMessage() + ")");
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * These static getters let the anonymous thread in onSelect read the private fields.
     */
    public static EntryRecord getRace(RaceStarter obj) {
        return obj.race;
    }
    public static ResourceDescriptor getTrack(RaceStarter obj) {
        return obj.track;
    }
    public static CareerScreen getParentScreen(RaceStarter obj) {
        return obj.parentScreen;
    }
    public static int getRaceMode(RaceStarter obj) {
        return obj.raceMode;
    }
}
