/*
 * Thread that releases the current display's resources and opens a garage screen for the remote
 * player. When a car is picked, the choice is stored on the owner object, the loading screen is
 * shown, the garage's resources are released, and any thread waiting on the owner's monitor is
 * woken.
 */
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

            public void onSelect(final int carType, final int variant, final int tint) {
                RemotePlayer.setCarType(CommandHandler.getOwner(loader), carType);
                RemotePlayer.setVariant(CommandHandler.getOwner(loader), variant);
                RemotePlayer.setTint(CommandHandler.getOwner(loader), tint);
                Midlet.show(Midlet.getLoadingScreen());
                unloadResources();
                // notifyAll requires holding the owner's monitor, hence the synchronized block on
                // that same object.
                synchronized (CommandHandler.getOwner(loader)) {
                    CommandHandler.getOwner(loader).notifyAll();
                }
            }
        };
    }
}
