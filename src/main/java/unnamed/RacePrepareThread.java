/*
 * Prepares a networked race off the UI thread. It sends a prepare message over the menu's server
 * link, unloads the menu's resources and opens a garage screen. When the player picks a car, the
 * garage shows the loading screen, unloads itself and sends the map, track configuration, lap
 * count and car choice over the same link. A failure of the prepare send ends in a fatal error.
 */
package unnamed;

import dare.mobile.Midlet;

import java.io.IOException;

public final class RacePrepareThread extends Thread {
    private final String mapName;
    private final int trackConfig;
    private final int laps;
    private final NetworkMenu menu;
    public RacePrepareThread(NetworkMenu menu, String mapName, int trackConfig, int laps) {
        super();
        this.menu = menu;
        this.mapName = mapName;
        this.trackConfig = trackConfig;
        this.laps = laps;
    }
    public final void run() {
        try {
            // Precondition: the menu must hold a server connection, which createGame's server
            // thread stores after it accepts a client.
            NetworkMenu.getServerConnection(menu).sendPrepare();
            this.menu.unloadResources();
            new GarageScreen((Midlet) this.menu.midlet, this.menu, 0, 0, true, this.menu) {
                public final void onSelect(int carType, int variant, int tint) {
                    Midlet.show(Midlet.getLoadingScreen());
                    this.unloadResources();
                    NetworkMenu.getServerConnection(RacePrepareThread.getMenu(RacePrepareThread.this)).sendLoad(RacePrepareThread.getMapName(RacePrepareThread.this), RacePrepareThread.getTrackConfig(RacePrepareThread.this), RacePrepareThread.getLaps(RacePrepareThread.this), carType, variant, tint);
                }
            };
            return;
        } catch(IOException ex) {
            Midlet.fatalError("Connection error during race prepeare");
            return;
        }
    }

    /**
     * These static getters let the anonymous garage read this thread's fields.
     */
    public static String getMapName(RacePrepareThread obj) {
        return obj.mapName;
    }
    public static int getTrackConfig(RacePrepareThread obj) {
        return obj.trackConfig;
    }
    public static int getLaps(RacePrepareThread obj) {
        return obj.laps;
    }
    public static NetworkMenu getMenu(RacePrepareThread obj) {
        return obj.menu;
    }
}
