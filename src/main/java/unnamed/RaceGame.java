package unnamed;

import dare.mobile.CarController;
import dare.mobile.Midlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The race screen. Loads the resource tables and the map, registers the roster as the subjects of
 * the map's objects (subject k is roster[k - 1]), runs the race loop, draws the track and a HUD, and
 * returns to the screen that started the race. The local game and a network host run the loop; a
 * network client (its player is a RemotePlayer) only mirrors the snapshots the host sends.
 */
public final class RaceGame extends Canvas implements Runnable {

    public Track track;
    public RaceTimer timer;
    /** Set once the player's car has finished. */
    public boolean finished;

    private MenuScreen back;
    private Player player;
    private MultiplayerRaceLink link;
    private CarController[] cars;
    // the player's roster index, which is also its car index
    private int me;
    private int laps, trackConfig, raceMode, prize, timeLimit;
    private boolean running = true, paused, won;
    // cars that finished before the player, and their race times
    private int ahead;
    private int[] aheadTimes;
    private long releasedAt;
    private WorldObject[] sprites;
    private BitmapFont font = Midlet.getSmallFont();
    private BitmapFont bigFont = Midlet.getMenuFont();
    private LocalizedStrings strings;

    public RaceGame(MenuScreen back, InputStream map, InputStream statClasses, InputStream statRes, InputStream dynClasses, InputStream dynRes, Midlet midlet, Subject[] roster, Player player, int[] carTypes, int[] variants, int[] tints, int trackConfig, int raceMode, int laps, int prize, int timeLimit) throws IOException {
        setFullScreenMode(true);
        this.back = back;
        this.player = player != null ? player : (Player) roster[0];
        this.laps = laps;
        this.trackConfig = trackConfig;
        this.raceMode = raceMode;
        this.prize = prize;
        this.timeLimit = timeLimit;
        ProgressListener progress = Midlet.getLoadingScreen();
        StaticResourceType.load(statClasses, progress);
        StaticResource.loadAll(statRes, progress);
        DynamicResourceType.load(dynClasses, progress);
        DynamicResource.loadResources(dynRes, progress);
        Subject.clearSubjects();
        for (int i = 0; i < roster.length; i++) {
            Subject.register(roster[i]);
            if (roster[i] instanceof Player) {
                ((Player) roster[i]).setListener(this);
            }
            if (roster[i] instanceof MultiplayerRaceLink) {
                link = (MultiplayerRaceLink) roster[i];
            }
            if (roster[i] == this.player) {
                me = i;
            }
        }
        track = new Track(map, progress, true, true, carTypes, variants, roster, tints, trackConfig, true);
        map.close();
        cars = track.dynamicMap.cars;
        aheadTimes = new int[cars.length];
        timer = new RaceTimer(track.playerConfig, cars, laps, !(this.player instanceof RemotePlayer), this);
        sprites = new WorldObject[track.dynamicMap.size()];
        try {
            strings = new LocalizedStrings("race.");
        } catch (IOException e) {
            Log.warning("Localization error at race screen", e);
        }
        if (!(this.player instanceof RemotePlayer)) {
            new Thread(this).start();
        }
    }

    /**
     * The race loop of the local game and the network host; the host first waits until the client
     * has loaded the race.
     */
    public void run() {
        while (link != null && !link.started) {
            sleep(100);
        }
        long now = System.currentTimeMillis();
        if (link != null) {
            try {
                link.sendStart(now);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Midlet.show(this);
        onStart(now);
        while (running) {
            step();
            repaint();
            serviceRepaints();
            sleep(50);
        }
    }

    private synchronized void step() {
        if (!paused) {
            track.update(timer);
            timer.updateRace();
            for (int i = 0; i < Subject.count(); i++) {
                Subject.getSubject(i).onReset();
            }
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // just go on
        }
    }

    /**
     * A network client's snapshot has moved the objects; the next one waits until they are drawn.
     */
    public void update() {
        repaint();
        serviceRepaints();
    }

    /**
     * Starts the race clock; RaceTimer stamps its own start, so the given time is not needed.
     */
    public void onStart(long time) {
        timer.start();
    }

    public void pause() {
        paused = true;
        if (link != null) {
            link.sendPause();
        }
        repaint();
    }

    public void resume() {
        paused = false;
        timer.resetClock();
        if (link != null) {
            link.sendUnpause();
        }
        repaint();
    }

    public synchronized void restart(long time) {
        if (link != null) {
            link.sendRestart(time);
        }
        track.dynamicMap.restoreObjects();
        // the subjects take the track again, as when the map loaded: the computer driver's route starts over
        for (int i = 0; i < Subject.count(); i++) {
            Subject.getSubject(i).onAttach(track);
        }
        track.reset();
        timer.reset();
        timer.start();
        finished = paused = false;
        ahead = 0;
    }

    /**
     * Leaves the race for the screen that started it.
     */
    public void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            back.show();
        }
    }

    /**
     * Ends the race; with notify the subjects close their links (a network race's other side).
     */
    public void finish(boolean notify) {
        if (notify) {
            for (int i = 0; i < Subject.count(); i++) {
                Subject.getSubject(i).onFinish();
            }
        }
        setRunning(false);
    }

    public void onCarReleased(int car) {
        if (car == me) {
            releasedAt = System.currentTimeMillis();
        }
    }

    /**
     * RaceTimer keeps the flag (isPenalized) and repeats the call on every update while it holds.
     */
    public void onCarPenalized(int car) {
    }

    /**
     * A car has finished with the given race time. The player's place is by race time: RaceTimer
     * lets the opponent go first, so one that crosses the line before the player may still be
     * slower, while one that crosses after the player is slower too. In a time trial the player must finish within the time limit. The time is set as the
     * player's clock, which on a network client otherwise holds the host's last snapshot. A won
     * career race writes its outcome to SaveStorage.
     */
    public void handleEvent(int car, int time) {
        if (car != me) {
            if (!finished) {
                aheadTimes[ahead++] = time;
            }
            return;
        }
        finished = true;
        timer.setElapsed(time, me);
        int faster = 0;
        for (int i = 0; i < ahead; i++) {
            if (aheadTimes[i] < time) {
                faster++;
            }
        }
        ahead = faster;
        won = timeLimit != 0 ? time <= timeLimit : ahead == 0;
        if (raceMode != -1 && won) {
            SaveStorage.setMoney(SaveStorage.getMoney() + prize);
            long record = SaveStorage.getRaceRecord(raceMode);
            if (record == 0 && prize <= 0) {
                SaveStorage.addCup(0);
            }
            if (record == 0 || time < record) {
                SaveStorage.setRaceRecord(raceMode, time);
            }
            long lap = timer.getBestLap(me);
            long best = SaveStorage.getBestLap(trackConfig);
            if (lap > 0 && (best == 0 || lap < best)) {
                SaveStorage.setBestLap(trackConfig, lap);
            }
            SaveStorage.openRace(raceMode + 1);
        }
        repaint();
    }

    public void keyPressed(int key) {
        boolean client = player instanceof RemotePlayer;
        if (key == SaveStorage.leftSoftKey && !client) {
            if (finished) {
                restart(System.currentTimeMillis());
            } else if (paused) {
                resume();
            } else {
                pause();
            }
        } else if (key == SaveStorage.rightSoftKey) {
            if (paused && !client) {
                restart(System.currentTimeMillis());
            } else {
                finish(true);
            }
        } else {
            player.dispatchKeyPressed(key);
        }
    }

    public void keyReleased(int key) {
        player.dispatchKeyReleased(key);
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        CarController car = cars[me];
        int x = car.owner.worldX + car.owner.type.width / 2 - w / 2;
        int y = car.owner.worldY + car.owner.type.height / 2 - h / 2;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int[][] bounds = Layout.visibleBounds(track.terrain, x, y, w, h);
        for (int row = bounds[0][1]; row <= bounds[1][1]; row++) {
            for (int col = bounds[0][0]; col <= bounds[1][0]; col++) {
                ResourceList tile = track.terrain.getTile(col, row);
                for (int k = 0; k < tile.getCount(); k++) {
                    TaggedValue layer = tile.getResource(k);
                    layer.key.draw(g, Layout.tileX(col, row) - x, Layout.tileY(col, row) - y, CachedImage.encodeFlags(layer.isFlippedX(), layer.isFlippedY()));
                }
            }
        }
        int count = Layout.collectSprites(sprites, track.dynamicMap, x, y, w, h);
        for (int i = 0; i < count; i++) {
            sprites[i].draw(g, x, y);
        }

        // top bar: lap and race time; bottom bar: the soft keys
        int bar = font.cellHeight + 4;
        g.setColor(0);
        g.fillRect(0, 0, w, bar);
        g.fillRect(0, h - bar, w, bar);
        TextDrawer.drawString(text("race.lap", "Lap") + " " + car.lap + "/" + laps, font, g, 2, 2, 2);
        String time = MathUtil.formatTime(timer.getElapsed(me));
        TextDrawer.drawString(time, font, g, w - 2 - font.stringWidth(time), 2, 2);
        if (timeLimit != 0) {
            label(g, MathUtil.formatTime(timeLimit), font, bar + 2);
        }
        if (!(player instanceof RemotePlayer)) {
            TextDrawer.drawString(finished ? text("race.restart", "Restart") : paused ? text("race.resume", "Resume") : text("race.pause", "Pause"), font, g, 2, h - bar + 2, 2);
        }
        String right = finished ? text("race.continue", "Continue") : paused && !(player instanceof RemotePlayer) ? text("race.restart", "Restart") : text("race.quit", "Quit");
        TextDrawer.drawString(right, font, g, w - 2 - font.stringWidth(right), h - bar + 2, 2);

        long now = System.currentTimeMillis();
        if (finished) {
            label(g, timeLimit != 0 ? text(won ? "race.passed" : "race.failed", won ? "Time limit beaten" : "Time limit missed") : text("race.place", "Place") + ": " + (ahead + 1), bigFont, h / 3);
            label(g, MathUtil.formatTime(timer.getElapsed(me)), bigFont, h / 3 + bigFont.cellHeight + 6);
            if (raceMode != -1 && won && prize > 0) {
                label(g, text("race.price", "Prize") + ": $" + prize, bigFont, h / 3 + 2 * (bigFont.cellHeight + 6));
            }
        } else if (paused) {
            label(g, text("race.pause", "Pause"), bigFont, h / 3);
        } else if (!timer.isReleased(me)) {
            label(g, String.valueOf(timer.timeLeft[me] + 1), bigFont, h / 3);
        } else if (now - releasedAt < 1000) {
            label(g, text("race.go", "GO!"), bigFont, h / 3);
        } else if (now - car.splitShownAt < 2000) {
            label(g, "+" + MathUtil.formatTime(car.splitTime), font, h / 3);
        }
    }

    // white text centred on a black box
    private void label(Graphics g, String s, BitmapFont f, int y) {
        int width = f.stringWidth(s);
        g.setColor(0);
        g.fillRect((getWidth() - width) / 2 - 2, y - 2, width + 4, f.cellHeight + 4);
        TextDrawer.drawString(s, f, g, (getWidth() - width) / 2, y, 2);
    }

    private String text(String key, String defaultValue) {
        return strings != null ? strings.getString(key, defaultValue) : defaultValue;
    }
}
