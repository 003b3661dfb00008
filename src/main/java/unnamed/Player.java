/*
 * A Subject whose listeners are car controllers: key presses and releases become the matching
 * press or release call on every registered controller. Events received through onEvent are passed
 * on to a single RaceGame. Each driving action has two key codes and the handbrake has one; other
 * codes are ignored.
 */
package unnamed;

import dare.mobile.CarController;

import java.util.Random;

public class Player extends Subject
{
    /**
     * Shared generator for default names, seeded once from the square of the current time.
     */
    private static final Random random;
    private RaceGame listener;

    static {
        random = new Random(System.currentTimeMillis() * System.currentTimeMillis());
    }

    public Player() {
        // The default name is Player followed by the absolute value of a random int.
        super("Player " + Math.abs(Player.random.nextInt()));
    }

    public Player(final String x) {
        super(x);
    }

    public void dispatchKeyPressed(final int n) {
        for (int listenerCount = this.listenerCount(), i = 0; i < listenerCount; ++i) {
            // Every listener must be a CarController; any other type fails this cast.
            final CarController carController = (CarController)this.getListener(i);
            // Codes with no case leave the controller unchanged.
            switch (n) {
                case 55:
                case -2: {
                    carController.pressBrake();
                    continue;
                }
                case 52:
                case -1: {
                    carController.pressAccelerate();
                    continue;
                }
                case 51:
                case -4: {
                    carController.pressRight();
                    continue;
                }
                case 50:
                case -3: {
                    carController.pressLeft();
                    continue;
                }
                case 42: {
                    carController.pressHandbrake();
                    continue;
                }
            }
        }
    }

    /**
     * Uses the same key codes as dispatchKeyPressed, so each press is ended by the release of the
     * same key.
     */
    public void dispatchKeyReleased(final int n) {
        for (int listenerCount = this.listenerCount(), i = 0; i < listenerCount; ++i) {
            final CarController carController = (CarController)this.getListener(i);
            switch (n) {
                case 55:
                case -2: {
                    carController.releaseBrake();
                    continue;
                }
                case 52:
                case -1: {
                    carController.releaseAccelerate();
                    continue;
                }
                case 51:
                case -4: {
                    carController.releaseRight();
                    continue;
                }
                case 50:
                case -3: {
                    carController.releaseLeft();
                    continue;
                }
                case 42: {
                    carController.releaseHandbrake();
                    continue;
                }
            }
        }
    }

    public final void setListener(final RaceGame listener) {
        this.listener = listener;
    }

    public final void onEvent(final int n, final int n2) {
        // Requires setListener to have been called first.
        this.listener.handleEvent(n, n2);
    }
}
