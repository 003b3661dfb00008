/*
 * Checks SaveStorage against a record store held in the emulator's memory, which Emu.start sets up
 * before each test. One test shows that loading an empty store throws away values already set in
 * memory and starts a new career. The other saves a full state, overwrites it in memory, and loads
 * it back. The language index is reset after each test because it is static state that other tests
 * read.
 */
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
        SaveStorage.setLanguageIndex(-1); // as other tests' screens expect
    }

    @Test
    public void aFreshStoreStartsANewCareer() throws Exception {
        // These values are set in memory only; the fresh store must replace them.
        SaveStorage.setMoney(1); // as a former career left it
        SaveStorage.openRace(3);
        SaveStorage.setRaceRecord(0, 1000);
        // The store is empty, so loading marks it fresh and sets the new-career defaults.
        SaveStorage.loadData();
        assertTrue(SaveStorage.getFreshStore());
        // 5000 is the starting money of a new career.
        assertEquals(5000, SaveStorage.getMoney());
        assertTrue(SaveStorage.isRaceOpen(0)); // race 0 open
        assertFalse(SaveStorage.isRaceOpen(3));
        assertEquals(0, SaveStorage.getRaceRecord(0));
        assertFalse(SaveStorage.isCarForSale(0)); // car 0 owned
        assertTrue(SaveStorage.isCarForSale(1));
    }

    @Test
    public void whatIsSavedIsLoaded() throws Exception {
        SaveStorage.loadData();
        SaveStorage.setLanguageIndex(1);
        SaveStorage.setPlayerName("Ann");
        SaveStorage.setSelectedCar(2);
        SaveStorage.initCars(3);
        SaveStorage.toggleCarForSale(1);
        SaveStorage.setMoney(1234);
        SaveStorage.openRace(2);
        SaveStorage.setBestLap(1, 30500);
        SaveStorage.setRaceRecord(2, 61000);
        SaveStorage.addCup(0);
        // Noted after addCup, so the reload can be compared with whatever count addCup gave.
        int cups = SaveStorage.getCups(0);
        SaveStorage.markIntroSeen();
        // Writes everything set above to the store.
        SaveStorage.saveData(true);

        // Everything from here to loadData changes memory only, and loadData must replace it with
        // the saved values.
        SaveStorage.resetState();
        SaveStorage.setLanguageIndex(0);
        SaveStorage.setPlayerName("Bob");
        SaveStorage.setSelectedCar(0);
        SaveStorage.setBestLap(1, 0);
        // A second cup in memory; the check below shows that loading restores the saved count
        // instead.
        SaveStorage.addCup(0);
        SaveStorage.loadData();

        assertFalse(SaveStorage.getFreshStore());
        assertEquals(1, SaveStorage.getLanguageIndex());
        assertEquals("Ann", SaveStorage.getPlayerName());
        assertEquals(2, SaveStorage.getSelectedCar());
        assertEquals(3, SaveStorage.getCarCount());
        assertFalse(SaveStorage.isCarForSale(1));
        assertEquals(1234, SaveStorage.getMoney());
        assertTrue(SaveStorage.isRaceOpen(2));
        assertEquals(30500, SaveStorage.getBestLap(1));
        assertEquals(61000, SaveStorage.getRaceRecord(2));
        assertEquals(cups, SaveStorage.getCups(0));
        assertTrue(SaveStorage.getIntroSeen());
    }
}
