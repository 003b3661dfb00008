package unnamed;

import dare.mobile.Midlet;

public final class ResourceLoaderThread extends Thread {

    private final RemotePlayer.CommandHandler loader;

    public ResourceLoaderThread(final RemotePlayer.CommandHandler loader) {
        this.loader = loader;
    }

    public final void run() {
        RemotePlayer.getDisplay(RemotePlayer.CommandHandler.getOwner(loader)).dispose();
        new GarageScreen((Midlet) RemotePlayer.getDisplay(
                RemotePlayer.CommandHandler.getOwner(loader)).midlet, RemotePlayer.getDisplay(
                RemotePlayer.CommandHandler.getOwner(loader)), 0, 0, true, RemotePlayer.CommandHandler.getDisplay(loader)) {

            public void onSelect(final int car, final int team, final int color) {
                RemotePlayer.setCarIndex(RemotePlayer.CommandHandler.getOwner(loader), car);
                RemotePlayer.setTeamIndex(RemotePlayer.CommandHandler.getOwner(loader), team);
                RemotePlayer.setPlayerCount(RemotePlayer.CommandHandler.getOwner(loader), color);
                Midlet.show(Midlet.getLoadingScreen());
                dispose();
                synchronized (RemotePlayer.CommandHandler.getOwner(loader)) {
                    RemotePlayer.CommandHandler.getOwner(loader).notifyAll();
                }
            }
        };
    }
}
