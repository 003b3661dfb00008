/*
 * Generates the resource files of the menus by drawing simple art with Java2D and writing text,
 * config and images through DataOutputStream under OUT. main writes one file after another: open
 * makes the directories and truncates the target, lines stores UTF records, font renders a glyph
 * atlas per colour page plus a metrics block, and gpf packs PNG-encoded frames behind a table. The
 * drawing helpers each return a fresh ARGB image that main passes straight to gpf. The only shared
 * value is OUT, and each output file is opened, written and closed within one call, so an
 * IOException stops main with the earlier files already written.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the resources of the menus, start, options, help and garage into src/main/resources:
 * /pkgs/config, /lang/*, /fonts/*.gff and placeholder images (*.gpf).
 * Run from the project directory: java tools/MakeMenuResources.java
 */
public class MakeMenuResources {

    /**
     * The path is relative, so it resolves against the working directory; every resource path
     * passed in starts with "/", so "/pkgs/config" becomes src/main/resources/pkgs/config.
     */
    static final String OUT = "src/main/resources";

    /** Key, English text, German text. */
    static final String[][] TEXTS = {
        {".ok", "Ok", "Ok"},
        {".cancel", "Cancel", "Abbrechen"},
        {".back", "Back", "Zurück"},
        {".continue", "Continue", "Weiter"},
        {".yes", "Yes", "Ja"},
        {".no", "No", "Nein"},
        {".warning", "Warning!", "Achtung!"},
        {"mainmenu.ticker", "Rally racing on your phone. Win races, earn money, buy faster cars!", "Rallye-Rennen auf dem Handy. Gewinne Rennen, verdiene Geld, kaufe schnellere Autos!"},
        {"mainmenu.play", "Play", "Spielen"},
        {"mainmenu.options", "Options", "Optionen"},
        {"mainmenu.help", "Help", "Hilfe"},
        {"mainmenu.helptitle", "HELP", "HILFE"},
        {"mainmenu.quit", "Quit", "Beenden"},
        {"gamemenu.title", "Game menu", "Spielmenü"},
        {"gamemenu.continue.text", "Continue", "Fortsetzen"},
        {"gamemenu.continue.ticker", "Continue your current career", "Setze deine aktuelle Karriere fort"},
        {"gamemenu.newcareer.text", "New career", "Neue Karriere"},
        {"gamemenu.newcareer.ticker", "Begin a new career. Your current career progress will be lost", "Beginne eine neue Karriere. Der bisherige Fortschritt geht verloren"},
        {"gamemenu.warnnewcarier", "All game progress will be lost. Do you agree?", "Der gesamte Spielfortschritt geht verloren. Einverstanden?"},
        {"gamemenu.multiplayer.text", "Multiplayer", "Mehrspieler"},
        {"gamemenu.multiplayer.ticker", "Play with your friend via Bluetooth", "Spiele mit einem Freund über Bluetooth"},
        {"gamemenu.freerace.text", "Training", "Training"},
        {"gamemenu.freerace.ticker", "Begin your own single race", "Fahre ein einzelnes Rennen nach deiner Wahl"},
        {"gamemenu.back.ticker", "Return to main menu", "Zurück zum Hauptmenü"},
        {"options.title", "Options", "Optionen"},
        {"options.firstrun", "Welcome!", "Willkommen!"},
        {"options.vibr.on", "Vibration on", "Vibration an"},
        {"options.vibr.off", "Vibration off", "Vibration aus"},
        {"options.vibr.ticker", "Enable or disable vibration in the game", "Vibration im Spiel ein- oder ausschalten"},
        {"options.preload.on", "Preloading on", "Vorladen an"},
        {"options.preload.off", "Preloading off", "Vorladen aus"},
        {"options.preload.ticker", "Enable or disable preloading of objects when a race starts", "Vorladen der Objekte beim Rennstart ein- oder ausschalten"},
        {"options.effects.on", "Effects on", "Effekte an"},
        {"options.effects.off", "Effects off", "Effekte aus"},
        {"options.effects.ticker", "Enable or disable effects in the game", "Effekte im Spiel ein- oder ausschalten"},
        {"options.lang.text", "Game language", "Sprache"},
        {"options.lang.ticker", "Select the game language", "Wähle die Sprache des Spiels"},
        {"options.playername.title", "Player name", "Spielername"},
        {"options.playername.text", "Player name", "Spielername"},
        {"options.playername.ticker", "Enter your player name", "Gib deinen Spielernamen ein"},
        {"network.title", "Network game", "Netzwerkspiel"},
        {"network.create", "Create game", "Spiel erstellen"},
        {"network.create.ticker", "Create a Bluetooth game server and wait for incoming connections", "Einen Bluetooth-Spielserver erstellen und auf Verbindungen warten"},
        {"network.join", "Join game", "Spiel beitreten"},
        {"network.join.ticker", "Join an existing Bluetooth game server", "Einem bestehenden Bluetooth-Spielserver beitreten"},
        {"network.waitclient", "Waiting for incoming connection...", "Warte auf eingehende Verbindung..."},
        {"network.searching", "Searching...", "Suche läuft..."},
        {"network.found", "Found:", "Gefunden:"},
        {"network.acceptquery1", "Incoming connection query from", "Verbindungsanfrage von"},
        {"network.acceptquery2", "Do you want to accept it?", "Möchtest du sie annehmen?"},
        {"network.connecting", "Connecting to server:", "Verbinde mit Server:"},
        {"network.connectfault", "Connecting to server failed:", "Verbindung zum Server fehlgeschlagen:"},
        {"network.jsr82error", "Can't access the Bluetooth device. Check that your phone supports the JSR-82 Bluetooth API and that the game may use it.", "Kein Zugriff auf Bluetooth. Prüfe, ob dein Handy die JSR-82-Bluetooth-API unterstützt und das Spiel sie nutzen darf."},
        {"network.servererr", "Server creating error:", "Fehler beim Erstellen des Servers:"},
        {"garage.selectcar.ticker", "Please select a car for the race", "Bitte wähle ein Auto für das Rennen"},
        {"garage.owned", "This car is yours, you can sell it", "Dieses Auto gehört dir, du kannst es verkaufen"},
        {"garage.canbuy", "You can buy this car", "Du kannst dieses Auto kaufen"},
        {"garage.cantbuy", "You can't buy this car: you don't have enough money", "Du kannst dieses Auto nicht kaufen: dir fehlt das Geld"},
        {"garage.buy", "Buy", "Kaufen"},
        {"garage.sale", "Sell car -", "Verkaufen -"},
        {"garage.cost", "Cost", "Preis"},
        {"garage.accel", "Acceleration", "Beschleunigung"},
        {"garage.maxspd", "Maximum speed", "Höchstgeschw."},
        {"garage.brakes", "Brakes", "Bremsen"},
        {"garage.handling", "Handling", "Fahrverhalten"},
        {"garage.cardescr", "Mass $MASS kg, power $POWER hp, acceleration 0-100 km/h $ACC s, motor type $MOTOR.", "Masse $MASS kg, Leistung $POWER PS, Beschleunigung 0-100 km/h $ACC s, Motor $MOTOR."},
        {"loading.wait", "LOADING...", "LADEN..."},
        {"loading.staticresclasses", "Loading tile classes", "Lade Kachelklassen"},
        {"loading.staticrestypes", "Loading tiles", "Lade Kacheln"},
        {"loading.dynresclasses", "Loading object classes", "Lade Objektklassen"},
        {"loading.dynrestypes", "Loading objects", "Lade Objekte"},
        {"loading.staticmap", "Loading map tiles", "Lade Kartenkacheln"},
        {"loading.dynmap", "Loading map objects", "Lade Kartenobjekte"},
        {"loading.optimize", "Optimization", "Optimierung"},
        {"loading.dynpreloading", "Loading object graphics", "Lade Objektgrafiken"},
        {"loading.nodes", "Node graph", "Streckengraph"},
        {"race.track", "Track", "Strecke"},
        {"race.bet", "Bet", "Einsatz"},
        {"race.price", "Prize", "Preisgeld"},
        {"race.laps", "Laps", "Runden"},
        {"race.car", "Opponent car", "Gegnerauto"},
        {"race.timetrial", "Time trial", "Zeitfahren"},
        {"race.timelimit", "Time limit", "Zeitlimit"},
        {"race.lap", "Lap", "Runde"},
        {"race.go", "GO!", "LOS!"},
        {"race.pause", "Pause", "Pause"},
        {"race.resume", "Resume", "Weiter"},
        {"race.restart", "Restart", "Neustart"},
        {"race.quit", "Quit", "Beenden"},
        {"race.continue", "Continue", "Weiter"},
        {"race.place", "Place", "Platz"},
        {"race.passed", "Time limit beaten", "Zeitlimit geschafft"},
        {"race.failed", "Time limit missed", "Zeitlimit verfehlt"},
        {"race.title", "Career", "Karriere"},
        {"race.locked", "Win the previous race to open this one", "Gewinne das vorige Rennen, um dieses zu öffnen"},
        {"race.nomoney", "You don't have enough money for the bet", "Du hast nicht genug Geld für den Einsatz"},
        {"training.track.ticker", "Select a track", "Wähle eine Strecke"},
        {"training.noopponent", "No opponent", "Kein Gegner"},
        {"training.opponent", "Opponent", "Gegner"},
        {"training.opponent.ticker", "Select your opponent", "Wähle deinen Gegner"},
        {"training.laps", "Laps", "Runden"},
        {"training.laps.ticker", "Select the number of laps", "Wähle die Anzahl der Runden"},
        {"training.computer", "Computer", "Computer"},
    };

    /**
     * Each entry is one paragraph and becomes one UTF record in the help file; nothing ties the
     * count or order of this array to HELP_DE, and both shown arrays hold eight paragraphs.
     */
    static final String[] HELP_EN = {
        "Race on winding rally tracks against the clock and against computer drivers, win prize money and buy faster cars.",
        "MENUS: move up and down with the joystick and press its centre key to choose. Left and right change a setting. The soft keys confirm or go back.",
        "DRIVING: accelerate, brake and steer with the joystick or the number keys. The * key is the handbrake: use it to slide through tight corners.",
        "CAREER: every race of the career pays a prize and may win you a cup. Some races are time trials: reach the finish within the time limit.",
        "GARAGE: choose your car with left and right. Compare acceleration, maximum speed, brakes and handling, buy a car when you have the money, or press * to sell one you own.",
        "TRAINING: choose a track, an opponent and the number of laps for a single race.",
        "MULTIPLAYER: two phones race each other over Bluetooth. One player creates a game, the other joins it.",
        "OPTIONS: set your player name, the language, vibration, preloading of objects and effects."
    };

    static final String[] HELP_DE = {
        "Fahre auf kurvigen Rallye-Strecken gegen die Uhr und gegen Computerfahrer, gewinne Preisgeld und kaufe schnellere Autos.",
        "MENÜS: Mit dem Joystick nach oben und unten bewegen, mit der Mitteltaste wählen. Links und rechts ändern eine Einstellung. Die Softkeys bestätigen oder gehen zurück.",
        "FAHREN: Gas geben, bremsen und lenken mit dem Joystick oder den Zifferntasten. Die Taste * ist die Handbremse: damit rutschst du durch enge Kurven.",
        "KARRIERE: Jedes Rennen der Karriere bringt Preisgeld und vielleicht einen Pokal. Manche Rennen sind Zeitfahren: erreiche das Ziel innerhalb des Zeitlimits.",
        "GARAGE: Wähle dein Auto mit links und rechts. Vergleiche Beschleunigung, Höchstgeschwindigkeit, Bremsen und Fahrverhalten, kaufe ein Auto, wenn du genug Geld hast, oder verkaufe mit * eines, das dir gehört.",
        "TRAINING: Wähle Strecke, Gegner und Rundenzahl für ein einzelnes Rennen.",
        "MEHRSPIELER: Zwei Handys fahren über Bluetooth gegeneinander. Ein Spieler erstellt ein Spiel, der andere tritt bei.",
        "OPTIONEN: Stelle Spielername, Sprache, Vibration, Vorladen der Objekte und Effekte ein."
    };

    public static void main(String[] args) throws IOException {
        // The config is 16 bytes, all big-endian: three ints followed by one float.
        DataOutputStream out = open("/pkgs/config");
        out.writeInt(64); // gridWidth: tile width in pixels
        out.writeInt(32); // gridHeight
        out.writeInt(0);  // flags (unused)
        out.writeFloat(1.0f); // scale
        out.close();

        // Each index record pairs a locale code with its display name, separated by one space; the
        // code matches the file name of the text table written next.
        lines("/lang/index", new String[] {"en_US English", "de_DE Deutsch"});
        // Each text record is the key, one space, then the text, for example ".ok Ok"; none of the
        // keys in TEXTS contains a space, so the first space always marks where the text starts.
        String[] en = new String[TEXTS.length], de = new String[TEXTS.length];
        for (int i = 0; i < TEXTS.length; i++) {
            en[i] = TEXTS[i][0] + " " + TEXTS[i][1];
            de[i] = TEXTS[i][0] + " " + TEXTS[i][2];
        }
        lines("/lang/en_US", en);
        lines("/lang/de_DE", de);
        // Despite the .txt suffix these files hold writeUTF records, a 2-byte length followed by
        // modified UTF-8, not newline-separated text.
        lines("/lang/help/en_US.txt", HELP_EN);
        lines("/lang/help/de_DE.txt", HELP_DE);

        // pages: 0 black, 1 grey, 2 white (Midlet.COLOR_INDEX_*), each with an ARGB outline
        int[][] colours = {{0x000000, 0x30FFFFFF}, {0xA8A8A8, 0xFF202020}, {0xFFFFFF, 0xFF000000}};
        // Both fonts share the same three colour pages; only the size and the style differ, so
        // text in either font can be drawn on the same background indices.
        font("/fonts/small.gff", new Font("SansSerif", Font.PLAIN, 10), colours);
        font("/fonts/menu.gff", new Font("SansSerif", Font.BOLD, 12), colours);

        // The background is a top-to-bottom gradient over 240x320, then a translucent white band
        // (alpha 40 of 255) drawn as a slanted quadrilateral from x 150..200 at the top edge to x
        // 10..60 at the bottom.
        BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setPaint(new GradientPaint(0, 0, new Color(0xB4CCE4), 0, 320, new Color(0x7090B0)));
        g.fillRect(0, 0, 240, 320);
        g.setColor(new Color(255, 255, 255, 40));
        g.fillPolygon(new int[] {150, 200, 60, 10}, new int[] {0, 0, 320, 320}, 4);
        // Images pass an empty afterTable, so their first PNG offset is 0.
        gpf("/pkgs/imgs/bg.gpf", new byte[0], img);

        img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_ARGB);
        g = graphics(img);
        // Same layout as bg.gpf but with a grey gradient and a 6 px darker stripe across rows
        // 150..155.
        g.setPaint(new GradientPaint(0, 0, new Color(0xB4B8BE), 0, 320, new Color(0x6A6F76)));
        g.fillRect(0, 0, 240, 320);
        g.setColor(new Color(0x80858C));
        g.fillRect(0, 150, 240, 6);
        gpf("/pkgs/imgs/garage_bg.gpf", new byte[0], img);

        // With 8 px squares a 60 px height gives seven full rows and a last row of only 4 px, cut
        // off by the image edge; 120 px is exactly 15 columns.
        gpf("/imgs/gs-logo.gpf", new byte[0], flag(120, 60, 8));
        // 160 px is not a multiple of 7, so after 22 full columns (154 px) the last column is only
        // 6 px wide; 56 px is exactly 8 rows.
        gpf("/pkgs/imgs/dare.gpf", new byte[0], flag(160, 56, 7));

        // The large arrow's vertices are (0,0), (7,7) and (0,13): the tip sits at depth-1 and at
        // half the height.
        gpf("/imgs/arrow.gpf", new byte[0], arrow(8, 14, 0, 8, 0xFFFFFF));
        gpf("/imgs/arrow2.gpf", new byte[0], arrow(12, 22, 0, 12, 0xFFFFFF));
        // The four small frames move the triangle right by 0, 1, 2 and then 1 px, so played in
        // order the tip swings out and back; with width 9 and depth 6 the rightmost tip x is 2+6-1
        // = 7, still inside the image.
        int[] shift = {0, 1, 2, 1};
        for (int i = 0; i < 4; i++) {
            gpf("/imgs/arrow_small_" + (i + 1) + ".gpf", new byte[0], arrow(9, 11, shift[i], 6, 0xFFD040));
        }
        // The inactive arrow has the same geometry as frame 1 and differs only in its grey fill.
        gpf("/imgs/arrow_small_inactive_1.gpf", new byte[0], arrow(9, 11, 0, 6, 0x909090));

        // Width 8 yields the rounded left cap and width 2 a straight middle column; the push
        // variants keep those shapes and change only the fill and the border colour.
        gpf("/imgs/btn_left.gpf", new byte[0], button(8, 0x1F3A5F, 0xA0C0E0));
        gpf("/imgs/btn_center.gpf", new byte[0], button(2, 0x1F3A5F, 0xA0C0E0));
        gpf("/imgs/btn_push_left.gpf", new byte[0], button(8, 0x3A6EA5, 0xFFFFFF));
        gpf("/imgs/btn_push_center.gpf", new byte[0], button(2, 0x3A6EA5, 0xFFFFFF));

        gpf("/imgs/star_btn.gpf", new byte[0], star(16, 0xFFD040));
        gpf("/imgs/star_btn_push.gpf", new byte[0], star(16, 0xE07020));

        // The banknote fills rows 1..10 of the 16x12 image, drawRect(0,1,15,9) outlines that same
        // area, and the light coin disc covers pixels 5..10 by 3..8.
        img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_ARGB);
        g = graphics(img);
        g.setColor(new Color(0x3C9A3C));
        g.fillRect(0, 1, 16, 10);
        g.setColor(new Color(0xD8F0D0));
        g.drawRect(0, 1, 15, 9);
        g.fillOval(5, 3, 6, 6);
        gpf("/imgs/money.gpf", new byte[0], img);

        // cup.gpf is the 12 px version; cup0, cup1 and cup2 are the same 20 px shape in three fill
        // colours.
        gpf("/imgs/cup.gpf", new byte[0], cup(12, 0xFFC820));
        gpf("/imgs/cup0.gpf", new byte[0], cup(20, 0xFFC820));
        gpf("/imgs/cup1.gpf", new byte[0], cup(20, 0xC8C8D0));
        gpf("/imgs/cup2.gpf", new byte[0], cup(20, 0xC87832));

        gpf("/imgs/start.gpf", new byte[0], pennant(false));
        gpf("/imgs/finish.gpf", new byte[0], pennant(true));
    }

    /**
     * Writes OUT + path as an image container: signature "GPF" (or "GFF" for a .gff font), byte count,
     * count x (short width, short height, byte depth, int offset, int length), then afterTable
     * (a font's metrics, empty for an image), then the PNGs. Offsets count from the end of the table.
     */
    public static void gpf(String path, byte[] afterTable, BufferedImage... frames) throws IOException {
        // All frames are PNG-encoded first because each table entry needs its frame's byte length
        // and the running offset before any PNG byte is written.
        byte[][] png = new byte[frames.length][];
        for (int i = 0; i < frames.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(frames[i], "png", bytes);
            png[i] = bytes.toByteArray();
        }
        DataOutputStream out = open(path);
        // writeBytes keeps only the low byte of each char, so the signature is exactly three ASCII
        // bytes.
        out.writeBytes(path.endsWith(".gff") ? "GFF" : "GPF");
        // The frame count is a single byte, so a file holds at most 255 frames; the table that
        // follows is 13 bytes per frame (2+2+1+4+4).
        out.writeByte(frames.length);
        // Offsets are counted from the end of the table, so the first frame starts right after
        // afterTable; for a font with a 300-byte metrics block and PNGs of 1000, 1200 and 900
        // bytes, the offsets written are 300, 1300 and 2500.
        int offset = afterTable.length;
        for (int i = 0; i < frames.length; i++) {
            out.writeShort(frames[i].getWidth());
            out.writeShort(frames[i].getHeight());
            // Every frame is recorded with depth 32, matching the TYPE_INT_ARGB images that all of
            // the helpers create.
            out.writeByte(32);
            out.writeInt(offset);
            out.writeInt(png[i].length);
            offset += png[i].length;
        }
        out.write(afterTable);
        for (int i = 0; i < frames.length; i++) {
            out.write(png[i]);
        }
        out.close();
    }

    /**
     * mkdirs creates missing parents such as src/main/resources/lang/help; FileOutputStream
     * truncates an existing file, so each run replaces the previous output.
     */
    static DataOutputStream open(String path) throws IOException {
        File file = new File(OUT + path);
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }

    /**
     * No record count is written, so the length of the file alone determines how many records
     * there are.
     */
    static void lines(String path, String[] lines) throws IOException {
        DataOutputStream out = open(path);
        for (int i = 0; i < lines.length; i++) {
            out.writeUTF(lines[i]);
        }
        out.close();
    }

    /**
     * Antialiasing is enabled for shapes and text; pennant skips this helper and draws with
     * createGraphics directly, so its pixels stay hard-edged.
     */
    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    /** A BitmapFont file: glyphs ' '+1..'~' and U+00A0..U+00FF, one page per {colour, outline}. */
    static void font(String path, Font font, int[][] colours) throws IOException {
        // The two ranges hold 94 chars ('!'=33 to '~'=126) and 96 chars (160 to 255), 190 glyphs
        // in all; the space is not a glyph, and only its width is stored.
        char[][] ranges = {{'!', '~'}, {'\u00A0', '\u00FF'}};
        // Metrics come from a throwaway 1x1 image whose graphics has the same rendering hints as
        // the pages, so widths match what is drawn later.
        FontMetrics metrics = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(font);
        int count = 0, maxAdvance = 0;
        for (int r = 0; r < ranges.length; r++) {
            for (char c = ranges[r][0]; c <= ranges[r][1]; c++, count++) {
                // Each glyph's advance is its char width plus one pixel; maxAdvance keeps the
                // widest and so sets the cell width.
                maxAdvance = Math.max(maxAdvance, metrics.charWidth(c) + 1);
            }
        }
        // With 190 glyphs and 16 per row, rows = (190+15)/16 = 12, which leaves two spare cells in
        // the last row.
        int perRow = 16, rows = (count + perRow - 1) / perRow;
        // The cell is 4 px wider than the widest advance and 2 px taller than ascent plus descent,
        // which leaves room for the one-pixel outline drawn around each glyph.
        int cellWidth = maxAdvance + 4, cellHeight = metrics.getAscent() + metrics.getDescent() + 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The metrics header is atlas width, columns, rows, cell width, cell height, then one byte
        // each for space width and spacing, then the range count; the one-byte fields keep only
        // the low 8 bits.
        out.writeShort(perRow * cellWidth);
        out.writeShort(perRow);
        out.writeShort(rows);
        out.writeShort(cellWidth);
        out.writeShort(cellHeight);
        out.writeByte(metrics.charWidth(' ')); // space width
        out.writeByte(0); // spacing
        out.writeShort(ranges.length);
        for (int r = 0; r < ranges.length; r++) {
            // Each range is written as its first and last char (2 bytes each) followed by one
            // advance byte per char, using the same charWidth+1 values measured for maxAdvance.
            out.writeChar(ranges[r][0]);
            out.writeChar(ranges[r][1]);
            for (char c = ranges[r][0]; c <= ranges[r][1]; c++) {
                out.writeByte(metrics.charWidth(c) + 1);
            }
        }
        // A page count byte is followed by an int per page equal to its index, so page p in the
        // metrics is frame p in the GFF table built by gpf.
        out.writeByte(colours.length);
        BufferedImage[] pages = new BufferedImage[colours.length];
        for (int p = 0; p < colours.length; p++) {
            out.writeInt(p);
            // Every page has the same size, 16 cells wide and rows cells high, so one set of
            // metrics serves all pages.
            pages[p] = new BufferedImage(perRow * cellWidth, rows * cellHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = graphics(pages[p]);
            g.setFont(font);
            int glyph = 0;
            for (int r = 0; r < ranges.length; r++) {
                for (char c = ranges[r][0]; c <= ranges[r][1]; c++, glyph++) {
                    // BitmapFont puts the pen (cellWidth - advance) / 2 pixels into the cell
                    int x = glyph % perRow * cellWidth + (cellWidth - metrics.charWidth(c) - 1) / 2 + 1;
                    // y is the baseline: the row's top plus one pixel of outline room plus the
                    // ascent.
                    int y = glyph / perRow * cellHeight + 1 + metrics.getAscent();
                    String s = String.valueOf(c);
                    // Color(int, true) keeps the alpha of the ARGB outline value; the glyph is
                    // stamped at all nine offsets of a 3x3 block, then the fill is drawn once on
                    // top at the centre, with Color(int) making it opaque.
                    g.setColor(new Color(colours[p][1], true));
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            g.drawString(s, x + dx, y + dy);
                        }
                    }
                    g.setColor(new Color(colours[p][0]));
                    g.drawString(s, x, y);
                }
            }
        }
        // The metrics buffer becomes the afterTable, and the .gff suffix makes gpf write the "GFF"
        // signature.
        gpf(path, bytes.toByteArray(), pages);
    }

    /** A right-pointing triangle of the given depth, shifted right by x, with a dark outline. */
    static BufferedImage arrow(int w, int h, int x, int depth, int rgb) {
        // For arrow_small frame 3 (x 2, depth 6, h 11) the vertices are (2,0), (7,5) and (2,10);
        // the fill comes first so the outline stays visible on top of it.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        Polygon p = new Polygon(new int[] {x, x + depth - 1, x}, new int[] {0, h / 2, h - 1}, 3);
        g.setColor(new Color(rgb));
        g.fillPolygon(p);
        g.setColor(new Color(0x202020));
        g.drawPolygon(p);
        return img;
    }

    /** A 22 px high button slice: the left cap (rounded) when wide, else a middle column. */
    static BufferedImage button(int w, int fill, int border) {
        BufferedImage img = new BufferedImage(w, 22, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        // The rounded rectangle is 40 px wide, wider than either slice; with width 8 only its left
        // cap shows, and the 2 px slice shifts it 10 px left so the visible columns lie past the 7
        // px corner radius, where the top and bottom edges are straight.
        int x = w > 2 ? 0 : -10;
        g.setColor(new Color(fill));
        g.fillRoundRect(x, 0, 40, 22, 14, 14);
        g.setColor(new Color(border));
        g.setStroke(new BasicStroke(1.5f));
        // The 1.5 px border is inset by one pixel and spans y 1..20, so it stays inside the 22 px
        // height.
        g.drawRoundRect(x + 1, 1, 40, 19, 12, 12);
        return img;
    }

    static BufferedImage star(int size, int rgb) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        Polygon p = new Polygon();
        for (int i = 0; i < 10; i++) {
            // Ten points alternate between the outer radius size/2-0.5 and the inner radius
            // size/5, stepping 36 degrees from -90 so the first point is the top tip; at size 16
            // that tip is (8, 0.5), rounded to (8, 1).
            double r = (i % 2 == 0 ? size / 2.0 - 0.5 : size / 5.0), a = Math.PI * i / 5 - Math.PI / 2;
            p.addPoint((int) Math.round(size / 2.0 + r * Math.cos(a)), (int) Math.round(size / 2.0 + r * Math.sin(a)));
        }
        g.setColor(new Color(rgb));
        g.fillPolygon(p);
        g.setColor(new Color(0x402000));
        g.drawPolygon(p);
        return img;
    }

    static BufferedImage cup(int size, int rgb) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        int s = size;
        g.setColor(new Color(0x303030));
        // For size 20 the dark base is the rectangle at (5,17), 10 wide and 3 high, along the
        // bottom edge.
        g.fillRect(s / 4, s - s / 6, s / 2, s / 6);
        g.setColor(new Color(rgb));
        // The stroke is a tenth of the size but at least 1, so it is 2.0 for 20 px and 1.2 for 12
        // px.
        g.setStroke(new BasicStroke(Math.max(1, s / 10f)));
        g.drawOval(0, s / 8, s / 3, s / 3);
        g.drawOval(s - s / 3 - 1, s / 8, s / 3, s / 3);
        // The arc's box runs from y -s/2 to s/2, and angles 180..360 select its lower half, so the
        // bowl fills y 0..s/2 under the top edge.
        g.fillArc(s / 6, -s / 2, s * 2 / 3, s, 180, 180);
        // The stem continues from the bowl's bottom at s/2 down for s/3 toward the base.
        g.fillRect(s / 2 - s / 12 - 1, s / 2, s / 6 + 1, s / 3);
        return img;
    }

    /** A flag on a pole, the pole's foot at the bottom middle: green (start) or chequered (finish). */
    static BufferedImage pennant(boolean chequered) {
        BufferedImage img = new BufferedImage(11, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x202020));
        // The pole is a one-pixel column at x 5, the middle of the 11 px width, running the full
        // 16 px height.
        g.fillRect(5, 0, 1, 16);
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 4; y++) {
                g.setColor(chequered ? ((x + y) % 2 == 0 ? Color.WHITE : Color.BLACK) : new Color(0x30C030));
                // The flag is 5 columns by 4 cells of 2 px each, covering x 6..10 and y 1..8; in
                // the chequered one a cell is white when x+y is even.
                g.fillRect(6 + x, 1 + y * 2, 1, 2);
            }
        }
        return img;
    }

    /** A chequered banner with a red stripe (placeholder logo). */
    static BufferedImage flag(int w, int h, int cell) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        for (int x = 0; x < w; x += cell) {
            for (int y = 0; y < h; y += cell) {
                // The colour alternates with the parity of the cell's column plus row, so the
                // top-left cell is always white.
                g.setColor((x / cell + y / cell) % 2 == 0 ? Color.WHITE : Color.BLACK);
                g.fillRect(x, y, cell, cell);
            }
        }
        g.setColor(new Color(0xC02020));
        // The red stripe is h/4 high and starts h/8 above the middle; for h 60 that is y 23 with
        // height 15.
        g.fillRect(0, h / 2 - h / 8, w, h / 4);
        g.setColor(Color.WHITE);
        // The one-pixel white border is drawn last so it sits over both the squares and the
        // stripe.
        g.drawRect(0, 0, w - 1, h - 1);
        return img;
    }
}
