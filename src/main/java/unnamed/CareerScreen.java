/*
 * Career race list: one RaceCard per race of /pkgs/maps/career. A race is open once SaveStorage's
 * open-race bit of its index is set and finished once its race record is written (the race screen
 * writes both). Continue takes the race's bet from the money and opens RaceStarter,
 * the garage that starts the race. The list is rebuilt in onLoad, so it shows each race's result on return.
 */
package unnamed;

import dare.mobile.Midlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CareerScreen extends MenuScreen {
    /** Corner arcs of the race cards. */
    public static int arcWidth = 10;
    public static int arcHeight = 10;
    private boolean local;
    private NetworkMenu networkMenu;
    private ResourceDescriptor[] tracks;
    private EntryRecord[] races;

    public CareerScreen(Midlet midlet, GameMenuScreen gameMenu, boolean local, NetworkMenu networkMenu) throws IOException {
        super(midlet, gameMenu, null, null, null, null, Midlet.getBackground(), "race.", false, true);
        this.local = local;
        this.networkMenu = networkMenu;
        this.tracks = ResourceDescriptor.readDescriptors(getClass().getResourceAsStream("/pkgs/maps/tracks"));
        this.races = EntryRecord.readAll(getClass().getResourceAsStream("/pkgs/maps/career"));
        reload();
        show();
    }

    public final void onLoad() {
        BitmapFont menuFont = Midlet.getMenuFont();
        BitmapFont smallFont = Midlet.getSmallFont();
        // a card's image spans the screen less the card's padding (4) on each side; its top band holds the title
        int width = getWidth() - 8;
        int top = menuFont.cellHeight;
        int carHeight = 0;
        for (int i = 0; i < races.length; i++) {
            carHeight = Math.max(carHeight, MathUtil.round(races[i].frameHeight * Layout.getScale().doubleValue()));
        }
        Image card = cardImage(width, top + Math.max(6 * (smallFont.cellHeight + 2), carHeight + 56), top);
        Image result = cardImage(width, top + 2 * (smallFont.cellHeight + 4), top);
        // the track preview sits in the right half below the title band (room for the flags), above the opponent's car
        int previewWidth = getWidth() / 2 - arcWidth - 8;
        int previewHeight = card.getHeight() - top - carHeight - 16;
        int open = 0;
        for (int i = 0; i < races.length; i++) {
            EntryRecord race = races[i];
            Point[] ends = new Point[2];
            short[][] lines = TrainingScreen.trackLines(tracks[race.track].graph, previewWidth, previewHeight, ends);
            long time = SaveStorage.getRaceRecord(i);
            TextLabel winner = new TextLabel((race.kind == 1 ? "" : "1 ") + SaveStorage.getPlayerName() + " " + MathUtil.formatTime(time));
            TextLabel[] finishers = race.kind == 1 ? new TextLabel[]{winner} : new TextLabel[]{winner, new TextLabel("2 " + race.name)};
            RaceCard raceCard = new RaceCard(this, i + 1, race, tracks[race.track], card, result, false, lines[0], lines[1],
                    getWidth() / 2 + (previewWidth - lines[2][0]) / 2, 20 + top + (previewHeight - lines[2][1]) / 2,
                    ends[0], ends[1], time != 0, finishers, isTallScreen());
            if (!SaveStorage.isRaceOpen(i)) {
                raceCard.setHelpText(localize("race.locked", "Win the previous race to open this one"));
            } else {
                open = i;
                if (race.bet > 0) {
                    raceCard.setHelpText(localize("race.bet", "Bet") + ": $" + race.bet);
                }
            }
            addItem(raceCard);
        }
        setTitle(localize("race.title", "Career") + ": $" + SaveStorage.getMoney(), null, false);
        setLeftLabel(localize(".continue", "Continue"));
        setRightLabel(localize(".back", "Back"));
        setFont(Midlet.getMenuFont(), true);
        select(open);
    }

    public final void onUnload() {
        clearItems();
    }

    public final void onLeftSoftKey() {
        int i = selectedIndex;
        EntryRecord race = races[i];
        if (!SaveStorage.isRaceOpen(i)) {
            return;
        }
        if (race.bet > SaveStorage.getMoney()) {
            setHintLabel(new TextLabel(localize("race.nomoney", "You don't have enough money for the bet")), true);
            return;
        }
        SaveStorage.setMoney(SaveStorage.getMoney() - race.bet);
        new RaceStarter(this, (Midlet) midlet, this, 0, 0, false, networkMenu, race, tracks[race.track], i);
    }

    public final void onRightSoftKey() {
        parent.show();
    }

    // a card's backdrop: white, with a dark band behind the title row
    private static Image cardImage(int width, int height, int top) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0x333333);
        g.fillRect(0, 0, width, top);
        return image;
    }

    public static boolean isLocal(CareerScreen screen) {
        return screen.local;
    }
}
