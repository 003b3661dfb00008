package unnamed;

import dare.mobile.Midlet;

import java.io.IOException;

public final class RacePrepareThread extends Thread {
    private final String mapName;
    private final int maxPlayers;
    private final int timeout;
    private final NetworkMenu menu;
    public RacePrepareThread(NetworkMenu menu, String mapName, int maxPlayers, int timeout) {
        super();
        this.menu = menu;
        this.mapName = mapName;
        this.maxPlayers = maxPlayers;
        this.timeout = timeout;
    }
    public final void run() {
        try {
            NetworkMenu.getServerConnection(menu).sendPrepare();
            this.menu.unloadResources();
            new GarageScreen((Midlet) ((MenuScreen) this.menu).midlet, this.menu, 0, 0, true, this.menu) {
                public final void onSelect(int player, int index, int level) {
                    Midlet.show(Midlet.getLoadingScreen());
                    this.unloadResources();
                    NetworkMenu.getServerConnection(RacePrepareThread.getMenu(RacePrepareThread.this)).sendLoad(RacePrepareThread.getMapName(RacePrepareThread.this), RacePrepareThread.getMaxPlayers(RacePrepareThread.this), RacePrepareThread.getTimeout(RacePrepareThread.this), player, index, level);
                }
            };
            return;
        } catch(IOException ex) {
            Midlet.fatalError("Connection error during race prepeare");
            return;
        }
    }

    public static String getMapName(RacePrepareThread obj) {
        return obj.mapName;
    }
    public static int getMaxPlayers(RacePrepareThread obj) {
        return obj.maxPlayers;
    }
    public static int getTimeout(RacePrepareThread obj) {
        return obj.timeout;
    }
    public static NetworkMenu getMenu(RacePrepareThread obj) {
        return obj.menu;
    }
}
