package unnamed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 8: in a race, pause freezes the clock and the car; restart puts the clock to 0 and the car back at the start. */
public class PauseTest {
    @Test
    public void pauseFreezesTheClockRestartResetsIt() throws Exception {
        Phone.mainMenu(null, null);
        Phone.play(3, "TrainingScreen");
        Phone.press("SOFT1");
        Phone.await("TrainingGarage");
        Phone.press("SOFT1");
        Object race = Phone.await("RaceGame");
        Object car = Phone.car(race);
        Object start = Phone.get(car, "position");
        Phone.hold("UP", true);
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (clock(race) < 1000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Phone.hold("UP", false);
        Phone.press("SOFT1"); // Pause
        assertEquals(Boolean.TRUE, Phone.get(race, "paused"));
        Thread.sleep(200); // a race step under way when the key came ends
        long time = clock(race);
        Object at = Phone.get(car, "position");
        Thread.sleep(1000);
        assertEquals(time, clock(race));
        assertEquals(at, Phone.get(car, "position"));
        assertFalse(at.equals(start));

        Phone.press("SOFT2"); // Restart
        assertEquals(Boolean.FALSE, Phone.get(race, "paused"));
        assertEquals(0, clock(race));
        assertEquals(start, Phone.get(car, "position"));
        assertEquals(0, Phone.number(car, "lap"));
        Phone.press("SOFT2"); // Quit
        Phone.await("TrainingScreen");
    }

    private static long clock(Object race) throws Exception {
        return ((long[]) Phone.get(Phone.get(race, "timer"), "elapsedTimes"))[Phone.number(race, "me")];
    }
}
