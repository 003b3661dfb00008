package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The record store "rally_store", in the emulator's memory. */
public class SaveStorageTest {
    @Before
    public void freshPhone() throws Exception {
        Emu.start();
    }

    @After
    public void noLanguageChosen() {
        SaveStorage.setCarIndex(-1); // as other tests' screens expect
    }

    @Test
    public void aFreshStoreStartsANewCareer() throws Exception {
        SaveStorage.setTimeBudget(1); // as a former career left it
        SaveStorage.toggleAchievement(3);
        SaveStorage.setLapRecords(0, 1000);
        SaveStorage.loadData();
        assertTrue(SaveStorage.getFreshStore());
        assertEquals(5000, SaveStorage.getTimeBudget());
        assertTrue(SaveStorage.isAchievementSet(0)); // race 0 open
        assertFalse(SaveStorage.isAchievementSet(3));
        assertEquals(0, SaveStorage.getLapRecords(0));
        assertFalse(SaveStorage.isRaceFlagSet(0)); // car 0 owned
        assertTrue(SaveStorage.isRaceFlagSet(1));
    }

    @Test
    public void whatIsSavedIsLoaded() throws Exception {
        SaveStorage.loadData();
        SaveStorage.setCarIndex(1);
        SaveStorage.setPlayerName("Ann");
        SaveStorage.setGameMode(2);
        SaveStorage.initCars(3);
        SaveStorage.toggleRaceFlag(1);
        SaveStorage.setTimeBudget(1234);
        SaveStorage.toggleAchievement(2);
        SaveStorage.setBestTimes(1, 30500);
        SaveStorage.setLapRecords(2, 61000);
        SaveStorage.incrementUpgradeLevel(0);
        int cups = SaveStorage.getUpgradeLevels(0);
        SaveStorage.markIntroSeen();
        SaveStorage.saveData(true);

        SaveStorage.resetState();
        SaveStorage.setCarIndex(0);
        SaveStorage.setPlayerName("Bob");
        SaveStorage.setGameMode(0);
        SaveStorage.setBestTimes(1, 0);
        SaveStorage.incrementUpgradeLevel(0);
        SaveStorage.loadData();

        assertFalse(SaveStorage.getFreshStore());
        assertEquals(1, SaveStorage.getCarIndex());
        assertEquals("Ann", SaveStorage.getPlayerName());
        assertEquals(2, SaveStorage.getGameMode());
        assertEquals(3, SaveStorage.getCarCount());
        assertFalse(SaveStorage.isRaceFlagSet(1));
        assertEquals(1234, SaveStorage.getTimeBudget());
        assertTrue(SaveStorage.isAchievementSet(2));
        assertEquals(30500, SaveStorage.getBestTimes(1));
        assertEquals(61000, SaveStorage.getLapRecords(2));
        assertEquals(cups, SaveStorage.getUpgradeLevels(0));
        assertTrue(SaveStorage.getIntroSeen());
    }
}
