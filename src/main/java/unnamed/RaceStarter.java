package unnamed;

import dare.mobile.Midlet;

import javax.microedition.io.StreamConnection;

public final class RaceStarter extends GarageScreen {
    private final EntryRecord config;
    private final ResourceDescriptor mapInfo;
    private final int raceMode;
    private final CareerScreen parentScreen;

    public RaceStarter(CareerScreen parentScreen, Midlet midlet, MenuScreen screen, int defaultPlayer, int x, boolean calledAtStart, NetworkMenu owner, EntryRecord config, ResourceDescriptor mapInfo, int raceMode) {
        super(midlet, screen, defaultPlayer, x, calledAtStart, owner);
        this.parentScreen = parentScreen;
        this.config = config;
        this.mapInfo = mapInfo;
        this.raceMode = raceMode;
    }
    public final void onSelect(int player, int index, int level) {
        Midlet.show(Midlet.getLoadingScreen());
        final int i = player;
        final int j = index;
        final int k = level;
        (new Thread() {
            public final void run() {
                try {
                    boolean zerroDelayed = getConfig(RaceStarter.this).delayMs != 0;
                    String mapFile = getMapInfo(RaceStarter.this).mapFile;
                    // one slot when a delay is set, otherwise a second slot for the configured opponent
                    int count = zerroDelayed ? 1 : 2;
                    int[] players = new int[count];
                    int selectedPlayers[] = new int[count];
                    int levels[] = new int[count];
                    selectedPlayers[0] = i;
                    players[0] = j;
                    levels[0] = k;
                    if (!zerroDelayed) {
                        selectedPlayers[1] = getConfig(RaceStarter.this).sequence;
                        players[1] = getConfig(RaceStarter.this).startTick;
                        levels[1] = getConfig(RaceStarter.this).mode;
                    }
                    try {
                        ((Midlet) ((MenuScreen) RaceStarter.this).midlet).startGameServer(getParentScreen(RaceStarter.this), selectedPlayers.length, "/pkgs/maps/"+mapFile, new StreamConnection[0], selectedPlayers, players, levels, getMapInfo(RaceStarter.this).index, getRaceMode(RaceStarter.this), getConfig(RaceStarter.this).priority, CareerScreen.isLocal(getParentScreen(RaceStarter.this)) ? 0 : getConfig(RaceStarter.this).offset, getConfig(RaceStarter.this).name, getConfig(RaceStarter.this).delayMs);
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
    public static EntryRecord getConfig(RaceStarter obj) {
        return obj.config;
    }
    public static ResourceDescriptor getMapInfo(RaceStarter obj) {
        return obj.mapInfo;
    }
    public static CareerScreen getParentScreen(RaceStarter obj) {
        return obj.parentScreen;
    }
    public static int getRaceMode(RaceStarter obj) {
        return obj.raceMode;
    }
}
