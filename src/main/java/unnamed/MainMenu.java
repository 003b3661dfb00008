/*
 * Main menu screen with Play, Options, Help and Quit entries, a row of cup images along the bottom
 * and a localized hint ticker. MenuScreen drives it through onLoad, which builds the four buttons
 * and restores the highlighted entry, and onUnload, which saves that entry and clears the items.
 * Help text is read from a per-language resource of UTF strings, falling back to en_US and then to
 * a one-page error message.
 */
package unnamed;

import dare.mobile.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends MenuScreen {
    private CachedImage[] cupImages;
    /**
     * Index of the highlighted entry, kept across unload and reload so that returning to the menu
     * keeps the selection.
     */
    private int cursor;

    public MainMenu(Midlet midlet) {
        super(midlet, null, null, new CachedImage("/pkgs/imgs/dare.gpf"), null, null, Midlet.getBackground(), "mainmenu.", false, true);
        this.cursor = 0;
        this.cupImages = new CachedImage[]{new CachedImage("/imgs/cup0.gpf"), new CachedImage("/imgs/cup1.gpf"), new CachedImage("/imgs/cup2.gpf")};
        reload();
        show();
    }

    public final void onLoad() {
        setDefaultHintLabel(new TextLabel(localize("mainmenu.ticker", "Copyright (C) 2008 Example Games. All rights reserved. Please visit our site: WWW.GAMES.EXAMPLE")));
        Button play = new Button(localize("mainmenu.play", "Play"), null) {
            // Each button keeps the enclosing MainMenu and calls back into it through the static
            // helpers at the end of the class.
            private final MainMenu menu;

            {
                this.menu = MainMenu.this;
            }

            public final void onActivate() {
                MainMenu.openPlay(this.menu);
            }
        };
        Button options = new Button(localize("mainmenu.options", "Options"), null) {
            private final MainMenu menu;

            {
                this.menu = MainMenu.this;
            }

            public final void onActivate() {
                MainMenu.openOptions(this.menu);
            }
        };
        Button help = new Button(localize("mainmenu.help", "Help"), null) {
            private final MainMenu menu;

            {
                this.menu = MainMenu.this;
            }

            public final void onActivate() {
                // The language code is taken from listLanguages(true) at the index
                // SaveStorage.getLanguageIndex() returns.
                String helpFileName = new StringBuffer().append("/lang/help/").append(LocalizedStrings.listLanguages(true)[SaveStorage.getLanguageIndex()]).append(".txt").toString();
                TextLabel[] pages = null;

                System.out.println(new StringBuffer().append("Getting help from file: ").append(helpFileName).toString());
                try {
                    pages = MainMenu.loadHelpPages(this.menu, helpFileName);
                }
                catch (IOException e) {
                    System.out.println(new StringBuffer().append("WARNING: Can't read help file ").append(helpFileName).append(", will read default file (en_US)").toString());
                    e.printStackTrace();
                    try {
                        pages = MainMenu.loadHelpPages(this.menu, "/lang/help/en_US.txt");
                    }
                    catch (IOException ex) {
                        System.out.println("WARNING: Can't read read default file (en_US)");
                        ex.printStackTrace();
                        pages = new TextLabel[]{new TextLabel(new StringBuffer().append("Error reading help file: ").append(helpFileName).toString())};
                    }
                }
                Midlet.show(new TextDialog(this.menu, pages, Midlet.getBackground(), this.menu.localize("mainmenu.helptitle", "HELP"), this.menu.localize(".back", "Back"), null));
            }
        };
        Button quit = new Button(localize("mainmenu.quit", "Quit"), null) {
            private final MainMenu menu;

            {
                this.menu = MainMenu.this;
            }

            public final void onActivate() {
                ((Midlet) this.menu.midlet).destroyApp(false);
            }
        };
        addItem(play);
        addItem(options);
        addItem(help);
        addItem(quit);
        try {
            // This first call exists only so that a font creation failure is reported as its own
            // IllegalArgumentException, separate from a failure in setFont.
            Midlet.getMenuFont();
        }
        catch (Exception e) {
            throw new IllegalArgumentException(new StringBuffer().append(" create font error ").append(e.getClass()).append(" message ").append(e.getMessage()).toString());
        }
        try {
            setFont(Midlet.getMenuFont(), true);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException(new StringBuffer().append(" set font error ").append(ex.getClass()).append(" message ").append(ex.getMessage()).toString());
        }
        select(this.cursor);
    }

    public final void onUnload() {
        this.cursor = super.selectedIndex;
        clearItems();
    }

    private void showPlayMenu() {
        new GameMenuScreen((Midlet) super.midlet, this);
    }

    private void showOptionsMenu() {
        new OptionsScreen(super.midlet, this, 2);
    }

    public final void onCancel() {
        // Back acts like activating the fourth item, Quit, with FIRE.
        getItem(3).handleKey(FIRE);
    }

    /**
     * Draws one cup image per cup won of each of the three kinds, left to right and centred
     * as a group along the bottom. The spacing is image width plus 2 when all cups fit, otherwise
     * it is squeezed. On a 176 px screen with 20 px cups, up to 8 cups get 22 px each, but 10 cups
     * get (176 - 4) / 10 = 17 px starting at x = (176 - 170) / 2 = 3.
     */
    public final void drawOverlay(Graphics g) {
        int cupSum = 0;
        for (int i = 0; i < 3; i++) {
            cupSum += SaveStorage.getCups(i);
        }
        if (cupSum > 0) {
            int currentCup = 0;
            for (int i = 0; i < 3; i++) {
                int lev = SaveStorage.getCups(i);
                for (int j = 0; j < lev; j++) {
                    Image img = this.cupImages[i].getImage();
                    int sw = img.getWidth() + 2;
                    int delta = getWidth() / sw >= cupSum ? sw : (getWidth() - 4) / cupSum;
                    g.drawImage(img, ((getWidth() - delta * cupSum) / 2) + (delta * currentCup), getHeight() - img.getHeight(), Graphics.VCENTER | Graphics.LEFT);
                    currentCup++;
                }
            }
        }
    }

    private TextLabel[] readHelpFile(String filename) throws IOException {
        // Pages are consecutive readUTF strings, read while the stream reports bytes available. A
        // missing resource raises IOException so that the caller can fall back.
        InputStream in = this.getClass().getResourceAsStream(filename);
        if (in == null) {
            throw new IOException(new StringBuffer().append("File not found: ").append(filename).toString());
        }
        DataInputStream din = new DataInputStream(in);
        Vector strings = new Vector();
        while (din.available() > 0) {
            strings.addElement(din.readUTF());
        }
        din.close();
        TextLabel[] pages = new TextLabel[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            pages[i] = new TextLabel((String) strings.elementAt(i));
        }
        return pages;
    }

    /**
     * Static bridges that the anonymous buttons use to reach the private methods.
     */
    public static void openPlay(MainMenu menu) {
        menu.showPlayMenu();
    }

    public static void openOptions(MainMenu menu) {
        menu.showOptionsMenu();
    }

    public static TextLabel[] loadHelpPages(MainMenu menu, String filename) throws IOException {
        return menu.readHelpFile(filename);
    }
}
