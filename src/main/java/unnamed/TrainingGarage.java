/*
 * Garage screen used from the training menu: once the player picks a car, it starts a local race.
 * onSelect swaps in the loading screen and hands the work to a background thread. That thread
 * reads the owning TrainingScreen's opponent and lap selectors, then starts the game server with
 * the chosen map, the car arrays and the computer driver's name.
 */
package unnamed;

import dare.mobile.Midlet;

import javax.microedition.io.StreamConnection;

public final class TrainingGarage extends GarageScreen {
    private final ResourceDescriptor track;
    private final String aiName;
    private final TrainingScreen trainingScreen;

    public TrainingGarage(TrainingScreen trainingScreen, Midlet midlet, MenuScreen parent, int x, int y, boolean backEvent, NetworkMenu networkMenu, ResourceDescriptor track, String aiName) {
        super(midlet, parent, x, y, backEvent, networkMenu);
        this.trainingScreen = trainingScreen;
        this.track = track;
        this.aiName = aiName;
    }

    /**
     * The three arguments are copied into the thread as the first car's type, variant and tint.
     */
    public final void onSelect(int carType, int variant, int tint) {
        Midlet.show(Midlet.getLoadingScreen());
        new Thread() {
            private final int firstType;
            private final int firstVariant;
            private final int firstTint;
            private final TrainingGarage screen;

            {
                screen = TrainingGarage.this;
                firstType = carType;
                firstVariant = variant;
                firstTint = tint;
            }

            public final void run() {
                try {
                    // Opponent entry 0 means racing alone. Any other entry n adds a second car of
                    // opponent type n - 1, with variant and tint 0.
                    boolean alone = TrainingScreen.getOpponentSelector(screen.trainingScreen).selected == 0;

                    String game = screen.track.mapFile;
                    int[] types = new int[alone ? 1 : 2];
                    types[0] = firstType;
                    int[] variants = new int[alone ? 1 : 2];
                    variants[0] = firstVariant;
                    int[] tints = new int[alone ? 1 : 2];
                    tints[0] = firstTint;
                    if (!alone) {
                        types[1] = TrainingScreen.getOpponentCarTypes(screen.trainingScreen)[TrainingScreen.getOpponentSelector(screen.trainingScreen).selected - 1];
                        variants[1] = 0;
                        tints[1] = 0;
                    }
                    // The map path is /pkgs/maps/ plus the descriptor type, and no stream
                    // connections are passed. The lap count is the lap selector index plus one, so
                    // entry 0 means one lap.
                    try {
                        ((Midlet) screen.midlet).startGameServer(screen.trainingScreen, types.length, new StringBuffer().append("/pkgs/maps/").append(game).toString(), new StreamConnection[0], types, variants, tints, screen.track.index, -1, TrainingScreen.getLapSelector(screen.trainingScreen).selected + 1, 0, screen.aiName, 0);
                    }
                    catch (Exception e) {
                        System.err.println("Can' t start race");
                        e.printStackTrace();
                        Midlet.fatalError("Can't start race (" + e.getClass() + " with message " + e.getMessage() + ")");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }.start();
    }
}
