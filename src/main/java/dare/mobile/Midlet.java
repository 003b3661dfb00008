/*
 * The application's entry point. startApp shows a black full-screen card with a logo. A one-shot
 * timer fires 3000 ms later, releases the logo, loads settings, saved data and the language, and
 * opens either the options screen or the main menu. Static fields (instance, player, cached
 * images, fonts, loading screen, error flag) are shared through static helpers; show, vibrate and
 * fatalError use instance, which startApp sets. The two game-start methods open the same four
 * resource streams plus a scene file, build a roster and construct a RaceGame. They close every
 * stream afterwards.
 */
package dare.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.MainMenu;
import unnamed.Layout;
import unnamed.Log;
import unnamed.MenuScreen;
import unnamed.RaceGame;
import unnamed.NetworkMenu;
import unnamed.CachedImage;
import unnamed.BitmapFont;
import unnamed.LocalizedStrings;
import unnamed.MultiplayerRaceLink;
import unnamed.OptionsScreen;
import unnamed.Subject;
import unnamed.Player;
import unnamed.ProgressListener;
import unnamed.RemotePlayer;
import unnamed.SaveStorage;
import unnamed.Settings;
import unnamed.SimpleAi;

public class Midlet extends MIDlet {

    /**
     * These class-path resources are opened by both game-start methods. Each one must exist, or
     * the method throws an IOException naming the missing path.
     */
    public final static String DYNAMIC_RES_CLASSES_FILE = "/pkgs/res/dyn_res_classes";
    public final static String DYNAMIC_RES_FILE = "/pkgs/res/dyn_res";

    public final static String STATIC_RES_CLASSES_FILE = "/pkgs/res/stat_res_classes";
    public final static String STATIC_RES_FILE = "/pkgs/res/stat_res";

    public final static String PKGS_DIR = "/pkgs";
    public final static String IMGS_DIR = PKGS_DIR + "/imgs";

    private static Midlet instance;

    private static Player player;

    /**
     * The background is created when the class loads; getLoadingScreen later builds the loading
     * screen over this same image.
     */
    private static CachedImage background = new CachedImage(IMGS_DIR + "/bg.gpf");
    private static ProgressListener loadingScreen = null;

    private static BitmapFont smallFont, menuFont;

    public final static int COLOR_INDEX_BLACK = 0x0, COLOR_INDEX_GRAY = 0x1, COLOR_INDEX_WHITE = 0x2;
    public final static int COLOR_INDEX_CANBUY = 0x0, COLOR_INDEX_CANNOTBUY = 0x1;

    private static CachedImage logo = new CachedImage("/imgs/gs-logo.gpf");

    /**
     * Set by fatalError and cleared only by the alert's OK command. While it is true, the watchdog
     * thread started in fatalError keeps looping.
     */
    private static boolean errorState = false;

    public void startApp() {
        if (instance == this) {
            return; // resumed after pauseApp: the logo and the configuration are loaded once
        }
        instance = this;
        // The card checks for a null logo because the timer task releases the logo and sets it to
        // null. Any repaint after that draws only the black fill.
        Canvas card = new Canvas() {
            public void paint(Graphics g) {
                // COLOR_INDEX_BLACK is 0, which setColor reads as the RGB value for black.
                g.setColor(COLOR_INDEX_BLACK);
                g.fillRect(0, 0, getWidth(), getHeight());
                if (getLogo() != null) {
                    g.drawImage(getLogo().getImage(), getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        };
        card.setFullScreenMode(true);
        show(card);
        // The timer task runs once. Cancelling the timer inside run ends its thread, so
        // configuration loading happens on that timer thread rather than in startApp.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            private final Midlet m;

            {
                this.m = Midlet.this;
            }

            public void run() {
                // The image is released before the field is cleared, so the card's paint no longer
                // draws it.
                Midlet.getLogo().release();
                Midlet.setLogo(null);
                Midlet.loadConfigurationOf(m);
                timer.cancel();
            }
        }, 3000);
    }

    /**
     * Load configuration and saved data, then open the first screen.
     */
    private void loadConfiguration() {
        try {
            InputStream rs;
            // Settings come first, then saved data. selectDefaultLocale reads the language index
            // from SaveStorage, so it has to run after loadData.
            if ((rs = getClass().getResourceAsStream(PKGS_DIR + "/config")) == null) {
                throw new IOException("File not found: " + PKGS_DIR + "/config)");
            }
            Settings.load(rs);
            rs.close();
            Settings.getInstance();
            SaveStorage.loadData();
            selectDefaultLocale();
        } catch (IOException e) {
            Log.error("ERROR Can't load configuration: " + e.getMessage(), e);
            // On a load failure the method returns right after fatalError, so no player or first
            // screen is created.
            fatalError(e.getClass() + " with message: " + e.getMessage());
            return;
        }
        CachedImage.memoryLimit = SaveStorage.getImageMemoryLimit();
        Midlet.player = new Player(SaveStorage.getPlayerName());
        try {
            // A fresh store opens the options screen first; otherwise the main menu opens. The
            // created screen object is not kept here.
            if (SaveStorage.getFreshStore()) {
                new OptionsScreen(this, null, 0);
            } else {
                new MainMenu(this);
            }
        } catch (Exception e) {
            fatalError(e.getClass() + " with message: " + e.getMessage());
        }
        Layout.setScale(Settings.getInstance().scale);
        if (SaveStorage.getSoundsEnabled()) {
            Layout.loadSounds();
            Layout.resumeMusic();
        }
    }

    public static void fatalError(String message) {
        System.err.println("Fatal error: " + message);
        setErrorState(true);
        // The alert never times out, and its only way out is the OK command, which ends the
        // application.
        final Alert a = new Alert("FATAL ERROR", message, null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(new Command("OK", Command.OK, 0));
        a.setCommandListener(new CommandListener() {

            public void commandAction(Command c, Displayable disp) {
                // The flag is cleared before destroyApp so the watchdog thread's loop can end.
                setErrorState(false);
                Midlet.getInstance().destroyApp(true);
            }
        });
        Display.getDisplay(Midlet.instance).setCurrent(a);
        // The watchdog checks every 200 ms and puts the alert back if any other displayable has
        // become current. This stops screens changed from other threads from hiding the error. It
        // stops once errorState is false.
        new Thread() {

            private final Alert currentAlert;

            {
                this.currentAlert = a;
            }

            public void run() {
                while (isErrorState()) {
                    try {
                        if (Display.getDisplay(Midlet.getInstance()).getCurrent() != currentAlert) {
                            Display.getDisplay(Midlet.getInstance()).setCurrent(currentAlert);
                        }
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // just go on
                    }
                }
            }
        }.start();
    }

    public void pauseApp() {
    }

    /**
     * The network connector is closed and data is saved. A save failure is only logged, so
     * notifyDestroyed is still reached.
     */
    public void destroyApp(boolean unconditional) {
        NetworkMenu.closeConnector();
        try {
            SaveStorage.saveData(true);
        } catch (IOException e) {
            System.err.println("[WARNING] Can't save configuration: " + e.getMessage());
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    public RaceGame startGameServer(MenuScreen back, int racers, String sceneFile, StreamConnection[] remote,
            int[] carTypes, int[] variants, int[] tints, int trackConfig, int raceMode, int laps, int prize, String aiName, int timeLimit) throws IOException {
        InputStream staticClasses, static_res, dynamicClasses, dynamic_res, in = null;
        staticClasses = static_res = dynamicClasses = dynamic_res = null;
        // Streams are opened in a fixed order. The final else branch runs only when all five are
        // non-null, so the finally block can close them without null checks.
        if ((staticClasses = getClass().getResourceAsStream(STATIC_RES_CLASSES_FILE)) == null) {
            throw new IOException("File not found: " + STATIC_RES_CLASSES_FILE);
        } else if ((static_res = getClass().getResourceAsStream(STATIC_RES_FILE)) == null) {
            throw new IOException("File not found: " + STATIC_RES_FILE);
        } else if ((dynamicClasses = getClass().getResourceAsStream(DYNAMIC_RES_CLASSES_FILE)) == null) {
            throw new IOException("File not found: " + DYNAMIC_RES_CLASSES_FILE);
        } else if ((dynamic_res = getClass().getResourceAsStream(DYNAMIC_RES_FILE)) == null) {
            throw new IOException("File not found: " + DYNAMIC_RES_FILE);
        } else if ((in = getClass().getResourceAsStream(sceneFile)) == null) {
            throw new IOException("File not found: " + sceneFile);
        } else {
            // Slot 0 gets a new Player built from the saved name, which also replaces the static
            // player. AI racers fill the slots from 1 + remote.length up to racers - 1. For
            // example, with racers = 4 and one remote connection, slot 1 stays null here and slots
            // 2 and 3 get SimpleAi.
            Subject[] roster = new Subject[racers];
            Midlet.setPlayer(new Player(SaveStorage.getPlayerName()));
            roster[0] = getPlayer();
            for (int i = 1 + remote.length; i < racers; i++) {
                roster[i] = new SimpleAi(aiName);
            }
            try {
                return new RaceGame(
                        back,
                        in,
                        staticClasses,
                        static_res,
                        dynamicClasses,
                        dynamic_res,
                        this,
                        roster,
                        null,
                        carTypes,
                        variants,
                        tints,
                        trackConfig,
                        raceMode,
                        laps,
                        prize,
                        timeLimit);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // All five streams are closed whether construction succeeds or throws, so RaceGame
                // must finish reading them inside its constructor.
                staticClasses.close();
                static_res.close();
                dynamicClasses.close();
                dynamic_res.close();
                in.close();
            }
        }
    }

    public static RaceGame startNetworkGame(MenuScreen back, String sceneFile, int trackConfig, int laps, MultiplayerRaceLink link, RemotePlayer remote, int hostCarType, int hostVariant, int hostTint, int guestCarType, int guestVariant, int guestTint) throws IOException {
        InputStream staticClasses, static_res, dynamicClasses, dynamic_res, in = null;
        staticClasses = static_res = dynamicClasses = dynamic_res = null;
        // This method is static, so it resolves resources through String's class. The constant
        // paths start with "/", which makes them absolute and independent of the class used for
        // lookup.
        if ((staticClasses = sceneFile.getClass().getResourceAsStream(STATIC_RES_CLASSES_FILE)) == null) {
            throw new IOException("File not found: " + STATIC_RES_CLASSES_FILE);
        } else if ((static_res = sceneFile.getClass().getResourceAsStream(STATIC_RES_FILE)) == null) {
            throw new IOException("File not found: " + STATIC_RES_FILE);
        } else if ((dynamicClasses = sceneFile.getClass().getResourceAsStream(DYNAMIC_RES_CLASSES_FILE)) == null) {
            throw new IOException("File not found: " + DYNAMIC_RES_CLASSES_FILE);
        } else if ((dynamic_res = sceneFile.getClass().getResourceAsStream(DYNAMIC_RES_FILE)) == null) {
            throw new IOException("File not found: " + DYNAMIC_RES_FILE);
        } else if ((in = sceneFile.getClass().getResourceAsStream(sceneFile)) == null) {
            throw new IOException("File not found: " + sceneFile);
        } else {
            // In the two-slot roster, slot 0 takes the host car settings (index 0 of each array)
            // and slot 1 takes the guest's. When link is non-null, this device is the host: a new
            // local player goes in slot 0 and the link in slot 1. Otherwise the remote player
            // becomes the static player in slot 1, and slot 0 is a plain Subject carrying the
            // remote name.
            Subject[] roster = new Subject[2];
            if (link != null) {
                player = new Player(SaveStorage.getPlayerName());
                roster[0] = getPlayer();
                roster[1] = link;
            } else {
                player = remote;
                roster[0] = new Subject(remote.remoteName);
                roster[1] = player;
            }
            try {
                // Network races pass raceMode -1 and prize and time limit 0. They also pass the
                // static player in the argument where startGameServer passes null.
                return new RaceGame(
                        back,
                        in,
                        staticClasses,
                        static_res,
                        dynamicClasses,
                        dynamic_res,
                        instance,
                        roster,
                        player,
                        new int[] { hostCarType, guestCarType },
                        new int[] { hostVariant, guestVariant },
                        new int[] { hostTint, guestTint },
                        trackConfig,
                        -1,
                        laps,
                        0,
                        0
                );
            } finally {
                staticClasses.close();
                static_res.close();
                dynamicClasses.close();
                dynamic_res.close();
                in.close();
            }
        }
    }

    public static Player getPlayer() {
        return player;
    }

    public static void setPlayer(Player participant) {
        player = participant;
    }

    /**
     * Display form.
     */
    public static void show(Displayable disp) {
        Display.getDisplay(instance).setCurrent(disp);
    }

    public static void show(Alert a, Displayable disp) {
        Display.getDisplay(instance).setCurrent(a, disp);
    }

    /**
     * A language is detected only when no index has been saved (-1), and the chosen index is
     * stored so later starts skip detection. For example, locale "pt-BR" becomes "pt", then
     * "pt_PT" is searched for an exact match. If that fails, the first entry starting with "pt" is
     * used, and index 0 is used if nothing matches.
     */
    private static void selectDefaultLocale() {
        String language;
        int index = SaveStorage.getLanguageIndex();
        if (index == -1) {
            language = System.getProperty("microedition.locale");
            // A null locale, or one shorter than two characters, skips both searches and falls
            // back to index 0.
            if (language != null && language.length() >= 2) {
                if (language.length() > 2) {
                    language = language.substring(0, 2);
                }
                language = language.toLowerCase();
                String fullLocale = language + "_" + language.toUpperCase();
                String[] list = LocalizedStrings.listLanguages(true);
                for (int i = 0; i < list.length; i++) {
                    if (fullLocale.equals(list[i])) {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].startsWith(language)) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            if (index == -1) {
                index = 0;
            }
            SaveStorage.setLanguageIndex(index);
        }
    }

    public static void vibrate(int duration) {
        // Vibration is skipped entirely when it is disabled in the saved data.
        if (SaveStorage.getVibrationEnabled()) {
            Display.getDisplay(instance).vibrate(duration);
        }
    }

    public static CachedImage getBackground() {
        return background;
    }

    public static BitmapFont getSmallFont() {
        // Fonts load lazily. unloadBigFonts clears both fields, so the next call to a getter loads
        // the font from its file again.
        if (smallFont == null) {
            smallFont = new BitmapFont("/fonts/small.gff");
        }
        return smallFont;
    }

    public static BitmapFont getMenuFont() {
        if (menuFont == null) {
            menuFont = new BitmapFont("/fonts/menu.gff");
        }
        return menuFont;
    }

    public static void unloadBigFonts() {
        if (menuFont != null) {
            // Each font has releaseOtherPages(-1) called on it before its field is cleared.
            menuFont.releaseOtherPages(-1);
            menuFont = null;
        }
        if (smallFont != null) {
            smallFont.releaseOtherPages(-1);
            smallFont = null;
        }
    }

    public static ProgressListener getLoadingScreen() {
        // Created lazily over the shared background. unloadLoadingScreen closes it and clears the
        // field, so the next call builds a new one.
        if (loadingScreen == null) {
            loadingScreen = new ProgressListener(background, null);
        }
        return loadingScreen;
    }

    public static void unloadLoadingScreen() {
        if (loadingScreen != null) {
            loadingScreen.close();
            loadingScreen = null;
        }
    }

    /**
     * @return the instance
     */
    public static Midlet getInstance() {
        return instance;
    }

    /**
     * @return the logo
     */
    public static CachedImage getLogo() {
        return logo;
    }

    /**
     * @param aLogo the logo to set
     * @return the set logo
     */
    public static CachedImage setLogo(CachedImage aLogo) {
        logo = aLogo;
        return logo;
    }

    /**
     * This static entry point lets the timer task in startApp run the private loadConfiguration on
     * a given midlet.
     */
    public static void loadConfigurationOf (Midlet m) {
        m.loadConfiguration();
    }

    /**
     * @param aState the error state to set
     * @return the new error state
     */
    public static boolean setErrorState(boolean aState) {
        // Setting true keeps the fatal alert pinned on screen by the watchdog thread; setting
        // false lets that thread finish.
        errorState = aState;
        return errorState;
    }

    /**
     * @return the error state
     */
    public static boolean isErrorState() {
        return errorState;
    }
}
