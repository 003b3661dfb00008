package unnamed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: a new career's first race, won, pays its prize and opens the second race. The player buys
 * the faster car first: the opponent is let onto the track 7.5 s before the player.
 */
public class CareerRaceTest {
    @Test
    public void wonCareerRacePaysItsPrizeAndOpensTheNextRace() throws Exception {
        Phone.mainMenu(null, null);
        Phone.play(1, "TextDialog"); // New career: all progress will be lost
        Phone.press("SOFT1");
        Object career = Phone.await("CareerScreen");
        assertFalse(isOpen(career, 1));
        Phone.press("SOFT1"); // the first race
        Phone.await("RaceStarter");
        Phone.press("RIGHT");
        Phone.press("SOFT1"); // buy
        Phone.press("SOFT1"); // race with it
        Object race = Phone.await("RaceGame");
        int money = Phone.number("SaveStorage", "money");
        int prize = Phone.number(race, "prize");
        assertTrue(prize > 0);

        Phone.drive(race, 300000);
        assertEquals(0, Phone.number(race, "ahead"));
        assertEquals(money + prize, Phone.number("SaveStorage", "money"));
        Phone.press("SOFT2"); // Continue
        assertEquals(career, Phone.await("CareerScreen"));
        assertTrue(isOpen(career, 1));
        assertTrue(Phone.text(Phone.get(career, "title")).endsWith("$" + (money + prize)));
    }

    // a race card without the "locked" hint, and its race open in the saved career
    private static boolean isOpen(Object career, int race) throws Exception {
        boolean open = (((Long) Phone.get("SaveStorage", "openRaces")).longValue() & 1L << race) != 0;
        Object hint = Phone.get(Phone.item(career, race), "helpText");
        assertEquals(open, hint == null || !Phone.text(hint).equals(Phone.lang("en_US", "race.locked")));
        return open;
    }
}
