/*
 * Builds the options menu for one of three modes and writes the chosen values to SaveStorage when
 * confirmed. Mode 0 shows only the language list, mode 1 only the player-name field, and mode 2
 * both, plus the vibration, preloading and effects lists and a Cancel key. onReload rebuilds every
 * control from stored values on each reload. The OK key saves, reloads the parent screens and
 * either returns to the main menu or, from mode 0, moves on to mode 1.
 */
package unnamed;

import dare.mobile.Midlet;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class OptionsScreen extends MenuScreen
{
    private ChoiceList vibrationMenu;
    private ChoiceList preloadMenu;
    private ChoiceList effectsMenu;
    private ChoiceList languageMenu;
    private TextFieldItem nameField;
    private MainMenu mainScreen;
    /**
     * Either 0, 1 or 2 as above; mode 0 turns into 1 after its first OK.
     */
    private int mode;

    public OptionsScreen(final MIDlet midlet, final MainMenu mainScreen, final int mode) {
        super(midlet, mainScreen, null, null, null, null, Midlet.getBackground(), "options.", false, true);
        this.mainScreen = mainScreen;
        this.mode = mode;
        this.reload();
        // The background image is read before show() and assigned back afterwards, so the image
        // present before showing is the one kept.
        final Image image = super.background.getImage();
        this.show();
        super.background.image = image;
    }

    public final void onReload() {
        // All controls are recreated from SaveStorage on every reload, so changes not confirmed
        // with OK are dropped.
        this.clearItems();
        final String s = this.localize("options.vibr.on", "Vibration on");
        final String s2 = this.localize("options.vibr.off", "Vibration off");
        final String s3 = this.localize("options.preload.off", "Preloading off");
        final String s4 = this.localize("options.preload.on", "Preloading on");
        final String s5 = this.localize("options.effects.off", "Effects off");
        final String s6 = this.localize("options.effects.on", "Effects on");
        final String[] listLanguages = LocalizedStrings.listLanguages(false);
        // The lists differ in order: vibration lists on first, so enabled maps to index 0, while
        // preloading and effects list off first, so enabled maps to index 1; onLeftSoftKey
        // reverses the same mapping.
        this.vibrationMenu = new ChoiceList(new String[] { s, s2 }, this.localize("options.vibr.ticker", "Enable or disable vibration in game"), SaveStorage.getVibrationEnabled() ? 0 : 1);
        this.preloadMenu = new ChoiceList(new String[] { s3, s4 }, this.localize("options.preload.ticker", "Enable or disable objects preloading when starting race"), SaveStorage.getPreloading() ? 1 : 0);
        this.effectsMenu = new ChoiceList(new String[] { s5, s6 }, this.localize("options.effects.ticker", "Enable or disable effects at game"), SaveStorage.getEffects() ? 1 : 0);
        this.languageMenu = new ChoiceList(listLanguages, this.localize("options.lang.ticker", "Select game language"), SaveStorage.getLanguageIndex());
        (this.nameField = new TextFieldItem(SaveStorage.getPlayerName(), this.localize("options.playername.title", "Player name"), 150, 0, 64)).setHelpText(this.localize("options.playername.ticker", "Select your player name"));
        if (this.mode == 1 || this.mode == 2) {
            this.addItem(new MessageItem(this.localize("options.playername.text", "Player name"), this.nameField));
            this.addItem(this.nameField);
            // Index 1 is the control after its MessageItem caption, so the control itself, not its
            // caption, gets the selection.
            super.select(1);
        }
        if (this.mode == 0 || this.mode == 2) {
            this.addItem(new MessageItem(this.localize("options.lang.text", "Game language"), this.languageMenu));
            this.addItem(this.languageMenu);
            if (this.mode == 0) {
                super.select(1);
            }
        }
        if (this.mode == 2) {
            this.addItem(this.vibrationMenu);
            this.addItem(this.preloadMenu);
            this.addItem(this.effectsMenu);
            // Keeps a selection already made on an earlier reload, otherwise selects the first
            // control.
            super.select((super.selectedIndex != 0) ? super.selectedIndex : 1);
        }
        if (this.mode == 2) {
            this.setTitle(this.localize("options.title", "Options"), null, false);
        }
        else {
            this.setTitle(this.localize("options.firstrun", "Welcome!"), null, false);
        }
        if (this.mode == 2) {
            this.setRightLabel(this.localize(".cancel", "Cancel"));
        }
        this.setLeftLabel(this.localize(".ok", "Ok"));
        this.setFont(Midlet.getMenuFont(), false);
    }

    public final void onLeftSoftKey() {
        // All five values are saved in every mode; lists that are not shown keep the values read
        // from storage and write them back unchanged, e.g. vibration enabled gives index 0, and 0
        // == 0 saves true again.
        SaveStorage.setLanguageIndex(this.languageMenu.selected);
        SaveStorage.setPlayerName(this.nameField.getText());
        Midlet.setPlayer(new Player(this.nameField.getText()));
        SaveStorage.setVibrationEnabled(this.vibrationMenu.selected == 0);
        SaveStorage.setPreloading(this.preloadMenu.selected == 1);
        SaveStorage.setEffects(this.effectsMenu.selected == 1);
        if (this.mode == 2 || this.mode == 1) {
            try {
                this.reloadParents();
                // With no main screen, one is created here; otherwise the existing one is shown.
                if (this.mainScreen == null) {
                    this.mainScreen = new MainMenu((Midlet)super.midlet);
                }
                else {
                    this.mainScreen.show();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (this.mode == 0) {
            // From mode 0 the same screen switches to the player-name step, reloading the parents
            // after the language index has been saved.
            this.mode = 1;
            this.reloadParents();
            this.reload();
        }
    }

    public final void onRightSoftKey() {
        // Cancel exists only in mode 2 and returns to the main screen without saving anything.
        if (this.mode == 2) {
            this.mainScreen.show();
        }
    }

    // drops the loading screen and reloads every parent screen
    private void reloadParents() {
        Midlet.unloadLoadingScreen();
        // Walks the parent chain up to the root, reloading each screen.
        for (MenuScreen menuScreen = super.parent; menuScreen != null; menuScreen = menuScreen.parent) {
            menuScreen.reload();
        }
    }

    public final void onCancel() {
        // Cancel is handled as a key press with code -7 through the screen's normal key path.
        this.keyPressed(-7);
    }
}
