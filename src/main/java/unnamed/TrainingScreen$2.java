/*
 * Garage screen used from the training menu: once the player picks a car, it starts a local race.
 * onSelect swaps in the loading screen and hands the work to a background thread. That thread
 * reads the owning TrainingScreen's opponent and lap selectors, then starts the game server with
 * the chosen map, the car arrays and the car packs.
 */
package unnamed;

import dare.mobile.Midlet;

import javax.microedition.io.StreamConnection;

public final class TrainingScreen$2 extends GarageScreen {
    private final ResourceDescriptor descriptor;
    private final String carPacks;
    private final TrainingScreen trainingScreen;

    public TrainingScreen$2(TrainingScreen trainingScreen, Midlet midlet, MenuScreen menuScreen, int name, int setup, boolean defaultConfig, NetworkMenu aiController, ResourceDescriptor car, String carPacks) {
        super(midlet, menuScreen, name, setup, defaultConfig, aiController);
        this.trainingScreen = trainingScreen;
        this.descriptor = car;
        this.carPacks = carPacks;
    }

    /**
     * The three arguments are copied into the thread as the first car's type, skin and controller.
     */
    public final void onSelect(int player, int aiCars, int frags) {
        Midlet.show(Midlet.getLoadingScreen());
        new Thread() {
            private final int firstType;
            private final int firstSkin;
            private final int firstController;
            private final TrainingScreen$2 screen;

            {
                screen = TrainingScreen$2.this;
                firstType = player;
                firstSkin = aiCars;
                firstController = frags;
            }

            public final void run() {
                try {
                    // Opponent entry 0 means racing alone. Any other entry n adds a second car of
                    // opponent type n - 1, with skin and controller 0.
                    boolean first = TrainingScreen.getOpponentSelector(screen.trainingScreen).selected == 0;

                    String game = screen.descriptor.type;
                    int[] types = new int[first ? 1 : 2];
                    types[0] = firstType;
                    int[] skins = new int[first ? 1 : 2];
                    skins[0] = firstSkin;
                    int[] controllers = new int[first ? 1 : 2];
                    controllers[0] = firstController;
                    if (!first) {
                        types[1] = TrainingScreen.getOpponentCarTypes(screen.trainingScreen)[TrainingScreen.getOpponentSelector(screen.trainingScreen).selected - 1];
                        skins[1] = 0;
                        controllers[1] = 0;
                    }
                    // The map path is /pkgs/maps/ plus the descriptor type, and no stream
                    // connections are passed. The lap count is the lap selector index plus one, so
                    // entry 0 means one lap.
                    try {
                        ((Midlet) screen.midlet).startGameServer(screen.trainingScreen, types.length, new StringBuffer().append("/pkgs/maps/").append(game).toString(), new StreamConnection[0], types, skins, controllers, screen.descriptor.index, -1, TrainingScreen.getLapSelector(screen.trainingScreen).selected + 1, 0, screen.carPacks, 0);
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
