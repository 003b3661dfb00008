/*
 * Training race setup: the track (a TrackScreen drawn from each track's ribs), the opponent (none or
 * one of the garage's cars) and the lap count. Continue opens the garage (TrainingGarage) that
 * starts the race; for the host of a network game it asks the NetworkMenu to start the race instead.
 */
package unnamed;

import dare.mobile.CarController;
import dare.mobile.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The garage's race thread reads the selectors and car types through the static getters below, so
 * they must still be set after onReload.
 */
public final class TrainingScreen extends MenuScreen {
    /** Height of the track drawing; TrackScreen reads it. */
    public int height;
    private NetworkMenu networkMenu;
    private ResourceDescriptor[] tracks;
    private int[] carTypes;
    private String[] carNames;
    private TrackScreen trackScreen;
    private ChoiceList opponentSelector;
    private ChoiceList lapSelector;

    public TrainingScreen(Midlet midlet, GameMenuScreen gameMenu, NetworkMenu networkMenu) throws IOException {
        super(midlet, gameMenu, null, null, null, null, Midlet.getBackground(), "training.", false, true);
        this.networkMenu = networkMenu;
        // Each track drawing is a third of the screen height; onReload gives it three fifths of
        // the screen width.
        this.height = getHeight() / 3;
        this.tracks = ResourceDescriptor.readDescriptors(getClass().getResourceAsStream("/pkgs/maps/tracks"));
        // the cars as GarageScreen.onLoad reads them: id, four shorts, car line, an unused int
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/pkgs/imgs/cars/config"));
        // The first int is the car count. Both arrays are indexed by car, and that index is the
        // opponent entry minus one.
        carTypes = new int[in.readInt()];
        carNames = new String[carTypes.length];
        for (int i = 0; i < carTypes.length; i++) {
            carTypes[i] = in.readInt();
            // Skips the four shorts (8 bytes), which the training setup does not read.
            in.skipBytes(8);
            CarController car = new CarController();
            car.parse(in.readUTF());
            carNames[i] = car.name;
            in.readInt();
        }
        in.close();
        reload();
        show();
    }

    public final void onReload() {
        // Earlier items are removed first, so a reload rebuilds the list instead of adding a
        // second copy of each selector.
        clearItems();
        int n = tracks.length;
        short[][] trackX = new short[n][];
        short[][] trackY = new short[n][];
        int[] originX = new int[n];
        int[] trackHeight = new int[n];
        Point[] starts = new Point[n];
        Point[] finishes = new Point[n];
        for (int i = 0; i < n; i++) {
            Point[] ends = new Point[2];
            short[][] lines = trackLines(tracks[i].graph, getWidth() * 3 / 5, height, ends);
            trackX[i] = lines[0];
            trackY[i] = lines[1];
            // The drawing is centred horizontally: on a screen 240 wide, a track drawn 120 wide
            // gets originX 60.
            originX[i] = (getWidth() - lines[2][0]) / 2;
            trackHeight[i] = lines[2][1];
            starts[i] = ends[0];
            finishes[i] = ends[1];
        }
        // The anonymous subclass keeps the title on the name of whichever track is selected.
        trackScreen = new TrackScreen(this, 0, tracks, trackX, trackY, originX, trackHeight, starts, finishes) {
            public void onSelectionChanged(int index) {
                TrainingScreen.this.setTitle(tracks[index].name, null, true);
            }
        };
        trackScreen.setHelpText(localize("training.track.ticker", "Select track"));
        // Entry 0 is no opponent and entry n is car n - 1, which is the mapping TrainingGarage
        // relies on.
        String[] opponents = new String[carNames.length + 1];
        opponents[0] = localize("training.noopponent", "No opponent");
        for (int i = 0; i < carNames.length; i++) {
            opponents[i + 1] = localize("training.opponent", "Opponent") + ": " + carNames[i];
        }
        opponentSelector = new ChoiceList(opponents, localize("training.opponent.ticker", "Select your opponent"), 0);
        // Five entries whose index plus one is the lap count, from 1 to 5.
        String[] laps = new String[5];
        for (int i = 0; i < laps.length; i++) {
            laps[i] = localize("training.laps", "Laps") + ": " + (i + 1);
        }
        lapSelector = new ChoiceList(laps, localize("training.laps.ticker", "Select number of laps"), 0);
        addItem(trackScreen);
        // With a NetworkMenu the opponent list is built but not shown, so only the track and the
        // laps are chosen.
        if (networkMenu == null) {
            addItem(opponentSelector);
        }
        addItem(lapSelector);
        // tracks must hold at least one descriptor, since the first track's name is the starting
        // title.
        setTitle(tracks[0].name, null, false);
        setLeftLabel(localize(".continue", "Continue"));
        setRightLabel(localize(".back", "Back"));
        setFont(Midlet.getMenuFont(), false, false);
    }

    public final void onLeftSoftKey() {
        ResourceDescriptor track = tracks[trackScreen.index];
        if (networkMenu != null) {
            // A network game skips the garage and passes the full map path, the track's index and
            // the lap count.
            networkMenu.startRace("/pkgs/maps/" + track.mapFile, track.index, lapSelector.selected + 1);
        } else {
            // The garage gets this screen both as the training screen whose selectors it reads and
            // as its parent. The computer driver's name is localized here.
            new TrainingGarage(this, (Midlet) midlet, this, 0, 0, false, null, track, localize("training.computer", "Computer"));
        }
    }

    public final void onRightSoftKey() {
        if (networkMenu != null) {
            // The menu's connections and the connector are both closed before the parent is shown
            // again.
            networkMenu.closeConnections();
            NetworkMenu.closeConnector();
        }
        parent.show();
    }

    /**
     * The track's ribs scaled into w x h: {x0, x1, ...} and {y0, y1, ...} (the two ends of each rib),
     * then {drawn width, drawn height}; ends gets the start (node originX) and finish (node originY).
     */
    static short[][] trackLines(NodeGraph track, int w, int h, Point[] ends) {
        // The first pass finds the bounding box of all nodes and the total rib count.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        int count = 0;
        for (int i = 0; i < track.nodeCount(); i++) {
            Point p = track.getNode(i);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
            count += track.getRibs(i).size();
        }
        // One factor fits the box into w x h without distortion: the smaller of the two ratios.
        // Math.max(1, ...) keeps a flat track from dividing by zero. With spans of 400 x 100 and w
        // x h of 144 x 106, the ratios are 0.36 and 1.06, so 0.36 is used and the drawing is 144 x
        // 36.
        double scale = Math.min((double) w / Math.max(1, maxX - minX), (double) h / Math.max(1, maxY - minY));
        // Each rib adds two points, hence arrays of 2 * count. k advances by two per rib, so
        // points 2r and 2r+1 are the ends of rib r.
        short[][] lines = {new short[2 * count], new short[2 * count], {scale(maxX, minX, scale), scale(maxY, minY, scale)}};
        int k = 0;
        for (int i = 0; i < track.nodeCount(); i++) {
            Vector ribs = track.getRibs(i);
            for (int j = 0; j < ribs.size(); j++) {
                Rib rib = (Rib) ribs.elementAt(j);
                lines[0][k] = scale(rib.start.x, minX, scale);
                lines[1][k++] = scale(rib.start.y, minY, scale);
                lines[0][k] = scale(rib.end.x, minX, scale);
                lines[1][k++] = scale(rib.end.y, minY, scale);
            }
        }
        // originX and originY are used here as node indices, the start and finish nodes.
        Point start = track.getNode(track.originX);
        Point finish = track.getNode(track.originY);
        ends[0] = new Point(scale(start.x, minX, scale), scale(start.y, minY, scale));
        ends[1] = new Point(scale(finish.x, minX, scale), scale(finish.y, minY, scale));
        return lines;
    }

    private static short scale(int value, int min, double scale) {
        // Offsets from the box's minimum are scaled and rounded, so value 250 with min 50 at a
        // scale of 0.36 gives 72.
        return (short) MathUtil.round((value - min) * scale);
    }

    /**
     * A static accessor for the garage thread, which holds only a reference to this screen.
     */
    public static ChoiceList getOpponentSelector(TrainingScreen screen) {
        return screen.opponentSelector;
    }

    public static ChoiceList getLapSelector(TrainingScreen screen) {
        return screen.lapSelector;
    }

    public static int[] getOpponentCarTypes(TrainingScreen screen) {
        return screen.carTypes;
    }
}
