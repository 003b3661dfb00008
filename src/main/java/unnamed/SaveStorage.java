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
    private static RecordStore recordStore;
    private static boolean freshStore = false;
    private static String playerName = "Player";
    private static int carIndex = -1;
    private static int gameMode = 1;
    private static int carCount = 0;
    private static int[] carIds;
    private static int[] carTunings;
    private static long raceFlags = 9223372036854775805L;
    private static long balance = 0L;
    private static long achievementFlags = 0L;
    private static long difficulty = 0L;
    private static long bestLapTime = 9223372036854775806L;
    private static byte[] carConditions;
    private static boolean tutorialShown = false;
    private static boolean vibrationEnabled = true;
    private static int timeBudget = 5000;
    private static boolean musicEnabled = true;
    private static boolean sfxEnabled = true;
    private static int targetScore = 5000000;
    private static int trackDistance = 1000;
    private static int weather = 1;
    private static int autoShift = 0;
    private static int assist = 1;
    private static long unlockedCars = 0;
    private static long[] bestTimes = new long[10];
    private static long[] lapRecords = new long[30];
    private static int[] upgradeLevels = new int[3];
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

    public static void loadData() throws IOException {
        try {
            try {
                recordStore = RecordStore.openRecordStore("rally_store", false);
                RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
                byte[] rec = re.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                DataInputStream in = new DataInputStream(bais);
                // Format marker written by saveData; not checked
                in.readInt();
                carIndex = in.readInt();
                playerName = in.readUTF();
                gameMode = in.readInt();
                carCount = in.readInt();
                carIds = new int[carCount];
                carTunings = new int[carCount];
                carConditions = new byte[carCount];
                for (int i = 0; i < carCount; i++) {
                    carIds[i] = in.readInt();
                    carTunings[i] = in.readInt();
                    carConditions[i] = in.readByte();
                }

                raceFlags = in.readLong();
                balance = in.readLong();
                achievementFlags = in.readLong();
                difficulty = in.readLong();
                timeBudget = in.readInt();
                vibrationEnabled = in.readBoolean();
                tutorialShown = in.readBoolean();
                targetScore = in.readInt();
                trackDistance = in.readShort();
                bestLapTime = in.readLong();
                weather = in.readByte();
                autoShift = in.readByte();
                assist = in.readByte();
                unlockedCars = in.readLong();
                byte len = in.readByte();
                for (int i = 0; i < len; i++) {
                    bestTimes[i] = in.readLong();
                }

                byte len2 = in.readByte();
                for (int i = 0; i < len2; i++) {
                    lapRecords[i] = in.readLong();
                }

                for (int i = 0; i < upgradeLevels.length; i++) {
                    upgradeLevels[i] = in.readShort();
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
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                recordStore.deleteRecord(records.nextRecordId());
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            out.writeInt(carIndex);
            out.writeUTF(playerName);
            out.writeInt(gameMode);
            out.writeInt(carCount);
            System.out.println(new StringBuffer().append("Saved cars: ").append(carCount).toString());

            for (int i = 0; i < carCount; ++i) {
                out.writeInt(carIds[i]);
                out.writeInt(carTunings[i]);
                out.writeByte(carConditions[i]);
            }

            out.writeLong(raceFlags);
            out.writeLong(balance);
            out.writeLong(achievementFlags);
            out.writeLong(difficulty);
            out.writeInt(timeBudget);
            out.writeBoolean(vibrationEnabled);
            out.writeBoolean(tutorialShown);
            out.writeInt(targetScore);
            out.writeShort(trackDistance);
            out.writeLong(bestLapTime);
            out.writeByte(weather);
            out.writeByte(autoShift);
            out.writeByte(assist);
            out.writeLong(unlockedCars);
            out.writeByte(bestTimes.length);

            int i = 0;
            for (; i < bestTimes.length; ++i) {
                out.writeLong(bestTimes[i]);
            }

            out.writeByte(lapRecords.length);

            i = 0;
            for (; i < lapRecords.length; ++i) {
                out.writeLong(lapRecords[i]);
            }

            for (i = 0; i < upgradeLevels.length; ++i) {
                out.writeShort(upgradeLevels[i]);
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

    public static void setCarIndex(int index) {
        carIndex = index;
    }

    public static String getPlayerName() {
        return playerName;
    }

    public static void setPlayerName(String name) {
        playerName = name;
    }

    public static int getCarIndex() {
        return carIndex;
    }

    public static int getGameMode() {
        return gameMode;
    }

    public static void setGameMode(int mode) {
        gameMode = mode;
    }

    public static int getCarCount() {
        return carCount;
    }

    public static void resetState() {
        carCount = 0;
        carIds = null;
        carTunings = null;
        carConditions = null;
        gameMode = 0;
        raceFlags = 9223372036854775806L;
        balance = 0L;
        achievementFlags = 1L;
        difficulty = 3L;
        timeBudget = 5000;
        bestLapTime = Long.MAX_VALUE;
        unlockedCars = 0L;

        for (int i = 0; i < lapRecords.length; ++i) {
            lapRecords[i] = 0L;
        }

        introSeen = false;
    }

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

    public static int getTimeBudget() {
        return timeBudget;
    }

    public static void setTimeBudget(int budget) {
        timeBudget = budget;
    }

    public static boolean isRaceFlagSet(int bit) {
        if ((raceFlags & (long) (1 << bit)) != 0L) {
            return true;
        } else {
            return false;
        }
    }

    public static void setRaceFlag(int bit) {
        raceFlags |= (long) (1 << bit);
    }

    public static void toggleRaceFlag(int bit) {
        raceFlags ^= (long) (1 << bit);
    }

    private static int getCarTuning(int car) {
        return carTunings[car];
    }

    private static void setCarTuning(int tuning, int car) {
        System.out.println(new StringBuffer().append("Set car tuning! ").append(car).append(" ").append(tuning).toString());
        carTunings[car] = tuning;
    }

    public static int computeSpeed(int car, CarController controller) {
        return controller.baseSpeed + controller.baseSpeed * getCarTuning(car) / 30;
    }

    public static void resetCar(int car) {
        setCarTuning(0, car);
        carConditions[car] = 1;
    }

    public static int computeRating(int base, int level) {
        int rating = MathUtil.round((base + level * 2) * (1.0 + 0.1 * level));
        return rating > 100 ? 100 : rating;
    }

    public static boolean isAchievementSet(int bit) {
        if ((achievementFlags & 1L << bit) != 0L) {
            return true;
        } else {
            return false;
        }
    }

    public static void toggleAchievement(int bit) {
        if (!isAchievementSet(bit)) {
            achievementFlags ^= 1L << bit;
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

    public static boolean getTutorialShown() {
        return tutorialShown;
    }

    public static int getTargetScore() {
        return targetScore;
    }

    public static boolean getAutoShift() {
        return autoShift == 1;
    }

    public static void setAutoShift(boolean enabled) {
        autoShift = enabled ? 1 : 0;
    }

    public static boolean getAssist() {
        return assist == 1;
    }

    public static void setAssist(boolean enabled) {
        assist = enabled ? 1 : 0;
    }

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

    public static long getBestTimes(int index) {
        return bestTimes[index];
    }

    public static void setBestTimes(int index, long time) {
        bestTimes[index] = time;
    }

    public static long getLapRecords(int index) {
        return lapRecords[index];
    }

    public static void setLapRecords(int index, long time) {
        lapRecords[index] = time;
    }

    public static int getUpgradeLevels(int index) {
        return upgradeLevels[index];
    }

    public static void incrementUpgradeLevel(int index) {
        ++upgradeLevels[index];
    }

    public static boolean getIntroSeen() {
        return introSeen;
    }

    public static void markIntroSeen() {
        introSeen = true;
    }
}
