/*
 * Keeps the player's progress and settings in static fields and saves them as one record in the
 * "rally_store" record store. loadData reads the record field by field. saveData deletes every
 * record and writes a new one in the same order, so the two methods must change together or stored
 * data will be misread. When no store exists, loadData resets progress to defaults and creates an
 * empty store. Car-for-sale, unlock and open-race flags are packed into long bitmasks, one bit per
 * car or race.
 */
package unnamed;

import dare.mobile.CarController;
import dare.mobile.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStorage {
    /**
     * Opened by loadData and used by saveData. Once saveData(true) closes it, later saves fail
     * with an IOException until loadData opens it again.
     */
    private static RecordStore recordStore;
    /**
     * Set when loadData had to create the store and cleared by the next successful saveData.
     */
    private static boolean freshStore = false;
    private static String playerName = "Player";
    /**
     * -1 means no language chosen; LocalizedStrings then keeps an empty table and returns
     * defaults.
     */
    private static int languageIndex = -1;
    private static int selectedCar = 1;
    private static int carCount = 0;
    /**
     * carIds, carTunings and carConditions are parallel arrays of length carCount, sized by
     * initCars or by loadData from the saved count.
     */
    private static int[] carIds;
    private static int[] carTunings;
    /**
     * Bitmask read by isCarForSale, where bit n answers for car n.
     */
    private static long carsForSale = 9223372036854775805L;
    private static long balance = 0L;
    /**
     * Bitmask of open races, bit n for race n; resetState sets it to 1, which opens only race 0.
     */
    private static long openRaces = 0L;
    private static long difficulty = 0L;
    private static long bestLapTime = 9223372036854775806L;
    private static byte[] carConditions;
    private static boolean soundsEnabled = false;
    private static boolean vibrationEnabled = true;
    private static int money = 5000;
    /**
     * musicEnabled and sfxEnabled are never written by saveData, so they return to true on each
     * launch.
     */
    private static boolean musicEnabled = true;
    private static boolean sfxEnabled = true;
    private static int imageMemoryLimit = 5000000;
    private static int trackDistance = 1000;
    private static int weather = 1;
    private static int preloading = 0;
    private static int effects = 1;
    private static long unlockedCars = 0;
    /**
     * Fixed sizes: saveData writes each array's length as a byte before its entries, and loadData
     * fills the existing array with that many entries.
     */
    private static long[] bestLaps = new long[10];
    private static long[] raceRecords = new long[30];
    /**
     * Three counters written as shorts with no length prefix, so both sides depend on cups.length.
     */
    private static int[] cups = new int[3];
    private static boolean introSeen = false;
    public static int leftSoftKey = -21;
    public static int rightSoftKey = -22;
    public static int noKey = -10000;

    static {
        // Tables built at class load but never read
        int[] packedValues = {168430090, 506671923, 345873564, 301989887, 260505600, 250609664, 419563073, 303443626, 507464140,
                285237765, 341881188, 258732031, 342281216, 251606784, 352275712, 281857024, 365743104, 211746968,
                251592947, 352089042, 348510917, 315411711, 285238886, 335570534, 208037376, 168430125, 304611414};
        int[] baseValues = {300, 200, 250, 300, 200, 300, 250, 300, 350, 200, 250, 250, 400, 400, 500, 400, 450, 250, 300, 400,
                300, 350, 200, 250, 200, 300, 350};
    }

    /**
     * Opens the store without creating it and reads its first record. A missing store triggers
     * defaults and creation. Any other failure, including a record shorter than expected, goes
     * through Midlet.fatalError and leaves progress reset to defaults.
     */
    public static void loadData() throws IOException {
        try {
            try {
                recordStore = RecordStore.openRecordStore("rally_store", false);
                // Only the first record is read; saveData keeps the store at a single record.
                RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
                byte[] rec = re.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                DataInputStream in = new DataInputStream(bais);
                // Format marker written by saveData; not checked
                in.readInt();
                languageIndex = in.readInt();
                playerName = in.readUTF();
                selectedCar = in.readInt();
                carCount = in.readInt();
                // Arrays are rebuilt from the saved count, replacing whatever initCars set up.
                carIds = new int[carCount];
                carTunings = new int[carCount];
                carConditions = new byte[carCount];
                for (int i = 0; i < carCount; i++) {
                    carIds[i] = in.readInt();
                    carTunings[i] = in.readInt();
                    carConditions[i] = in.readByte();
                }

                carsForSale = in.readLong();
                balance = in.readLong();
                openRaces = in.readLong();
                difficulty = in.readLong();
                money = in.readInt();
                vibrationEnabled = in.readBoolean();
                soundsEnabled = in.readBoolean();
                imageMemoryLimit = in.readInt();
                // Saved with writeShort, so only the low 16 bits survive a save and load.
                trackDistance = in.readShort();
                bestLapTime = in.readLong();
                weather = in.readByte();
                preloading = in.readByte();
                effects = in.readByte();
                unlockedCars = in.readLong();
                byte len = in.readByte();
                for (int i = 0; i < len; i++) {
                    bestLaps[i] = in.readLong();
                }

                byte len2 = in.readByte();
                for (int i = 0; i < len2; i++) {
                    raceRecords[i] = in.readLong();
                }

                for (int i = 0; i < cups.length; i++) {
                    cups[i] = in.readShort();
                }

                introSeen = in.readBoolean();
                in.close();
            } catch (RecordStoreNotFoundException e) {
                freshStore = true;
                resetState();
                recordStore = RecordStore.openRecordStore("rally_store", true);
            }
        } catch (Exception e) {
            Midlet.fatalError("Error opening storage: " + e.getClass() + " with message " + e.getMessage());
            e.printStackTrace();
            System.out.println("WARNING: All data from storage will be lost");
            resetState();
        }

    }

    public static void saveData(boolean closeAfter) throws IOException {
        try {
            // Every existing record is deleted first, so the record added below is the only one
            // loadData can find.
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                recordStore.deleteRecord(records.nextRecordId());
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            out.writeInt(languageIndex);
            out.writeUTF(playerName);
            out.writeInt(selectedCar);
            out.writeInt(carCount);
            System.out.println(new StringBuffer().append("Saved cars: ").append(carCount).toString());

            // After resetState, carCount is 0 and the car arrays are null, so this loop runs zero
            // times and never touches them.
            for (int i = 0; i < carCount; ++i) {
                out.writeInt(carIds[i]);
                out.writeInt(carTunings[i]);
                out.writeByte(carConditions[i]);
            }

            out.writeLong(carsForSale);
            out.writeLong(balance);
            out.writeLong(openRaces);
            out.writeLong(difficulty);
            out.writeInt(money);
            out.writeBoolean(vibrationEnabled);
            out.writeBoolean(soundsEnabled);
            out.writeInt(imageMemoryLimit);
            out.writeShort(trackDistance);
            out.writeLong(bestLapTime);
            out.writeByte(weather);
            out.writeByte(preloading);
            out.writeByte(effects);
            out.writeLong(unlockedCars);
            // Each length goes out as one byte ahead of the entries, matching the byte length that
            // loadData reads.
            out.writeByte(bestLaps.length);

            int i = 0;
            for (; i < bestLaps.length; ++i) {
                out.writeLong(bestLaps[i]);
            }

            out.writeByte(raceRecords.length);

            i = 0;
            for (; i < raceRecords.length; ++i) {
                out.writeLong(raceRecords[i]);
            }

            for (i = 0; i < cups.length; ++i) {
                out.writeShort(cups[i]);
            }

            out.writeBoolean(introSeen);
            out.flush();
            byte[] data = bytes.toByteArray();
            recordStore.addRecord(data, 0, data.length);
            out.close();
            freshStore = false;
            if (closeAfter) {
                recordStore.closeRecordStore();
            }

        } catch (RecordStoreNotOpenException e) {
            throw new IOException("Record store is not open: was init() fault?");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(new StringBuffer().append("Can't save record store (").append(e.getClass()).append(" with message: ").append(e.getMessage()).append(")").toString());
        }
    }

    public static boolean getFreshStore() {
        return freshStore;
    }

    public static void setLanguageIndex(int index) {
        languageIndex = index;
    }

    public static String getPlayerName() {
        return playerName;
    }

    public static void setPlayerName(String name) {
        playerName = name;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static int getSelectedCar() {
        return selectedCar;
    }

    public static void setSelectedCar(int car) {
        selectedCar = car;
    }

    public static int getCarCount() {
        return carCount;
    }

    /**
     * Clears career progress: cars, balance, money (back to 5000), open races (only race 0), race
     * records, unlocks and the intro flag. Language, player name, settings, bestLaps and cups are
     * left as they are.
     */
    public static void resetState() {
        carCount = 0;
        carIds = null;
        carTunings = null;
        carConditions = null;
        selectedCar = 0;
        carsForSale = 9223372036854775806L;
        balance = 0L;
        openRaces = 1L;
        difficulty = 3L;
        money = 5000;
        bestLapTime = Long.MAX_VALUE;
        unlockedCars = 0L;

        for (int i = 0; i < raceRecords.length; ++i) {
            raceRecords[i] = 0L;
        }

        introSeen = false;
    }

    /**
     * Allocates count car slots with id -1, tuning 0 and condition 1; any earlier car data is
     * dropped.
     */
    public static void initCars(int count) {
        System.out.println(new StringBuffer().append("Init cars: ").append(count).toString());
        carCount = count;
        carIds = new int[carCount];
        carTunings = new int[carCount];
        carConditions = new byte[carCount];

        for (int i = 0; i < carCount; ++i) {
            carIds[i] = -1;
            carTunings[i] = 0;
            carConditions[i] = 1;
        }

    }

    public static int getMoney() {
        return money;
    }

    public static void setMoney(int amount) {
        money = amount;
    }

    public static boolean isCarForSale(int bit) {
        // Tests a single bit of the mask; for example, bit 3 tests the value 8.
        if ((carsForSale & (long) (1 << bit)) != 0L) {
            return true;
        } else {
            return false;
        }
    }

    public static void setCarForSale(int bit) {
        carsForSale |= (long) (1 << bit);
    }

    /**
     * Flips the bit, so a car marked for sale becomes unmarked and the reverse.
     */
    public static void toggleCarForSale(int bit) {
        carsForSale ^= (long) (1 << bit);
    }

    private static int getCarTuning(int car) {
        return carTunings[car];
    }

    private static void setCarTuning(int tuning, int car) {
        System.out.println(new StringBuffer().append("Set car tuning! ").append(car).append(" ").append(tuning).toString());
        carTunings[car] = tuning;
    }

    /**
     * Each tuning step adds a thirtieth of the base price, using integer division: base 1000 with
     * tuning 6 gives 1000 + 6000 / 30 = 1200.
     */
    public static int computePrice(int car, CarController controller) {
        return controller.basePrice + controller.basePrice * getCarTuning(car) / 30;
    }

    /**
     * Returns a car to tuning 0 and condition 1, the same values initCars gives a new slot.
     */
    public static void resetCar(int car) {
        setCarTuning(0, car);
        carConditions[car] = 1;
    }

    /**
     * Level raises the rating both by adding 2 per level and by multiplying by 10% per level; the
     * result is rounded through MathUtil.round and capped at 100. Base 50 at level 5 gives 60 ×
     * 1.5 = 90; base 70 at level 5 gives 80 × 1.5 = 120, clipped to 100.
     */
    public static int computeRating(int base, int level) {
        int rating = MathUtil.round((base + level * 2) * (1.0 + 0.1 * level));
        return rating > 100 ? 100 : rating;
    }

    /**
     * Uses a long shift (1L), so bit can address any of the 64 bits.
     */
    public static boolean isRaceOpen(int bit) {
        if ((openRaces & 1L << bit) != 0L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The XOR runs only when the bit is clear, so this only ever sets it; opening an already open
     * race changes nothing.
     */
    public static void openRace(int bit) {
        if (!isRaceOpen(bit)) {
            openRaces ^= 1L << bit;
        }

    }

    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    public static boolean getMusicEnabled() {
        return musicEnabled;
    }

    public static void setSfxEnabled(boolean enabled) {
        sfxEnabled = enabled;
    }

    public static boolean getSfxEnabled() {
        return sfxEnabled;
    }

    public static boolean getVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static boolean getSoundsEnabled() {
        return soundsEnabled;
    }

    public static int getImageMemoryLimit() {
        return imageMemoryLimit;
    }

    /**
     * Stored as a byte; only 1 counts as enabled, and any other loaded value reads as disabled.
     */
    public static boolean getPreloading() {
        return preloading == 1;
    }

    public static void setPreloading(boolean enabled) {
        preloading = enabled ? 1 : 0;
    }

    public static boolean getEffects() {
        return effects == 1;
    }

    public static void setEffects(boolean enabled) {
        effects = enabled ? 1 : 0;
    }

    /**
     * Same single-bit test as isCarForSale, applied to the unlocked-cars mask.
     */
    public static boolean isCarUnlocked(int car) {
        if ((unlockedCars & (long) (1 << car)) != 0L) {
            return true;
        } else {
            return false;
        }
    }

    public static void unlockCar(int car) {
        unlockedCars |= (long) (1 << car);
    }

    public static long getBestLap(int index) {
        return bestLaps[index];
    }

    /**
     * Stores the time as given, with no comparison against the current value.
     */
    public static void setBestLap(int index, long time) {
        bestLaps[index] = time;
    }

    public static long getRaceRecord(int index) {
        return raceRecords[index];
    }

    public static void setRaceRecord(int index, long time) {
        raceRecords[index] = time;
    }

    public static int getCups(int index) {
        return cups[index];
    }

    /**
     * Adds one to the counter, which saveData later writes as a short.
     */
    public static void addCup(int index) {
        ++cups[index];
    }

    public static boolean getIntroSeen() {
        return introSeen;
    }

    public static void markIntroSeen() {
        introSeen = true;
    }
}
