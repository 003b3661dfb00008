/*
 * Builds the game menu with five entries (continue career, new career, multiplayer, training and
 * back) and sends each one to its next screen. onLoad fills the list and restores the last
 * highlighted entry. onUnload records the highlight and empties the list, so the selection
 * survives an unload and reload. Continue, multiplayer and training first switch to the loading
 * screen. Then, on a new thread, they release this menu's resources and build the target screen
 * with this menu as its parent.
 */
package unnamed;

import dare.mobile.Midlet;

import javax.microedition.lcdui.Image;

public final class GameMenuScreen extends MenuScreen {
    /**
     * Index of the highlighted entry, saved by onUnload and reapplied at the end of onLoad; 0
     * selects Continue on the first load.
     */
    private int lastSelected = 0;
    private MainMenu mainMenu;

    public GameMenuScreen(Midlet midlet, MainMenu mainMenu) {
        super(midlet, mainMenu, null, null, null, null, Midlet.getBackground(), "gamemenu.", false, true);
        this.mainMenu = mainMenu;
        this.reload();
        // The background image is captured before show() and written back afterwards, so the
        // background keeps the image it held after reload(), whatever show() assigns to it.
        Image backgroundImage = super.background.getImage();
        this.show();
        super.background.image = backgroundImage;
    }

    public final void onReload() {
    }

    /**
     * Shows the loading screen first, then switches screens on a new thread, so this call returns
     * at once. Any exception is reported through Midlet.fatalError instead of propagating.
     * showMultiplayer and showCareer follow the same pattern.
     */
    public final void showTraining() {
        Midlet.show(Midlet.getLoadingScreen());
        (new Thread() {
            private final GameMenuScreen owner;

            {
                this.owner = GameMenuScreen.this;
            }

            public final void run() {
                try {
                    // This menu's resources are released before the next screen is constructed, so
                    // the two screens' resources are not loaded at the same time.
                    this.owner.unloadResources();
                    new TrainingScreen((Midlet) this.owner.midlet, this.owner, null);
                } catch (Exception e) {
                    Midlet.fatalError(new StringBuffer().append("Can't open race select screen (").append(e.getClass()).append(" with message: ").append(e.getMessage()).append(")").toString());
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public final void showMultiplayer() {
        Midlet.show(Midlet.getLoadingScreen());
        (new Thread() {
            private final GameMenuScreen owner;

            {
                this.owner = GameMenuScreen.this;
            }

            public final void run() {
                try {
                    this.owner.unloadResources();
                    new NetworkMenu(GameMenuScreen.getMidlet(this.owner), this.owner);
                } catch (Exception e) {
                    Midlet.fatalError(new StringBuffer().append("Can't open race select screen (").append(e.getClass()).append(" with message: ").append(e.getMessage()).append(")").toString());
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void showCareer() {
        Midlet.show(Midlet.getLoadingScreen());
        (new Thread() {
            private final GameMenuScreen owner;

            {
                this.owner = GameMenuScreen.this;
            }

            public final void run() {
                try {
                    this.owner.unloadResources();
                    new CareerScreen((Midlet) this.owner.midlet, this.owner, false, null);
                } catch (Exception e) {
                    Midlet.fatalError(new StringBuffer().append("Can't open race select screen (").append(e.getClass()).append(" with message: ").append(e.getMessage()).append(")").toString());
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Index 4 is the Back button because onLoad adds exactly five items in the order continue, new
     * career, multiplayer, training, back. Reordering those addItem calls changes what cancel
     * does.
     */
    public final void onCancel() {
        this.getItem(4).handleKey(FIRE);
    }

    public final void onLoad() {
        this.setHintLabel(new TextLabel(this.localize("mainmenu.ticker", "Copygight (C) 2008 Acme Games. All right reserved. Please visit our site: www.acmegames.example")), false);
        Button continueButton = new Button(this.localize("gamemenu.continue.text", "Continue"), this.localize("gamemenu.continue.ticker", "Continue your current career")) {
            private final GameMenuScreen owner;

            {
                this.owner = GameMenuScreen.this;
            }

            public final void onActivate() {
                GameMenuScreen.openCareer(this.owner);
            }
        };
        // NewCareerItem gets this screen so its confirmation dialog can localize its text and open
        // the career once accepted.
        NewCareerItem newCareerButton = new NewCareerItem(this, this.localize("gamemenu.newcareer.text", "New carreer"), this.localize("gamemenu.newcareer.ticker", "Begin new career. Your current career progress will be lost"));
        Button multiplayerButton = new Button(this.localize("gamemenu.multiplayer.text", "Multiplayer"), this.localize("gamemenu.multiplayer.ticker", "Play with your friend via bluetooth")) {
            private final GameMenuScreen owner;

            {
                this.owner = GameMenuScreen.this;
            }

            public final void onActivate() {
                this.owner.showMultiplayer();
            }
        };
        Button trainingButton = new Button(this.localize("gamemenu.freerace.text", "Training"), this.localize("gamemenu.freerace.ticker", "Begin your own single race")) {
            private final GameMenuScreen owner;

            {
                this.owner = GameMenuScreen.this;
            }

            public final void onActivate() {
                this.owner.showTraining();
            }
        };
        Button backButton = new Button(this.localize(".back", "Back"), this.localize("gamemenu.back.ticker", "Return to main menu")) {
            private final GameMenuScreen owner;

            {
                this.owner = GameMenuScreen.this;
            }

            public final void onActivate() {
                GameMenuScreen.getMainMenu(this.owner).show();
            }
        };
        this.setTitle(this.localize("gamemenu.title", "Game menu"), null, false);
        this.addItem(continueButton);
        this.addItem(newCareerButton);
        this.addItem(multiplayerButton);
        this.addItem(trainingButton);
        this.addItem(backButton);
        this.setFont(Midlet.getMenuFont(), true);
        // Must follow the addItem calls so the saved index refers to a populated list.
        this.select(this.lastSelected);
    }

    /**
     * The highlight is copied before clearItems removes the entries that selectedIndex refers to.
     */
    public final void onUnload() {
        this.lastSelected = this.selectedIndex;
        this.clearItems();
    }

    public static Midlet getMidlet(GameMenuScreen screen) {
        return (Midlet) screen.midlet;
    }

    /**
     * Gives the Continue button and NewCareerItem access to the private showCareer.
     */
    public static void openCareer(GameMenuScreen screen) {
        screen.showCareer();
    }

    public static MainMenu getMainMenu(GameMenuScreen screen) {
        return screen.mainMenu;
    }
}
