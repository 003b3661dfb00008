package unnamed;

import dare.mobile.Midlet;

public final class ResourceLoaderThread extends Thread {

    private final CommandHandler loader;

    public ResourceLoaderThread(final CommandHandler loader) {
        this.loader = loader;
    }

    public final void run() {
        RemotePlayer.getDisplay(CommandHandler.getOwner(loader)).unloadResources();
        new GarageScreen((Midlet) RemotePlayer.getDisplay(
                CommandHandler.getOwner(loader)).midlet, RemotePlayer.getDisplay(
                CommandHandler.getOwner(loader)), 0, 0, true, CommandHandler.getDisplay(loader)) {

            public void onSelect(final int car, final int team, final int color) {
                RemotePlayer.setCarIndex(CommandHandler.getOwner(loader), car);
                RemotePlayer.setTeamIndex(CommandHandler.getOwner(loader), team);
                RemotePlayer.setPlayerCount(CommandHandler.getOwner(loader), color);
                Midlet.show(Midlet.getLoadingScreen());
                unloadResources();
                synchronized (CommandHandler.getOwner(loader)) {
                    CommandHandler.getOwner(loader).notifyAll();
                }
            }
        };
    }
}
