package unnamed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: a training race (track, opponent, 1 lap, the owned car) driven through the keys runs to
 * its result, and Continue returns to the training screen.
 */
public class TrainingRaceTest {
    @Test
    public void trainingRaceRunsToItsResult() throws Exception {
        Phone.mainMenu(null, null);
        Object training = Phone.play(3, "TrainingScreen");
        Phone.press("RIGHT"); // the second track
        Phone.press("DOWN");
        Phone.press("RIGHT"); // the first opponent
        Phone.press("DOWN"); // laps: 1
        Phone.press("SOFT1");
        Phone.await("TrainingGarage");
        Phone.press("SOFT1"); // the owned car
        Object race = Phone.await("RaceGame");
        assertEquals(2, ((Object[]) Phone.get(race, "cars")).length);
        assertEquals(1, Phone.number(Phone.get(Phone.get(race, "track"), "playerConfig"), "index"));

        Phone.drive(race, 240000);
        Object car = Phone.car(race);
        long time = ((long[]) Phone.get(Phone.get(race, "timer"), "elapsedTimes"))[Phone.number(race, "me")];
        assertTrue("lap time " + time, time > 10000);
        assertEquals(Boolean.TRUE, Phone.get(car, "finished"));
        assertEquals(1, Phone.number(race, "laps"));
        // the place is by race time: the opponent, let go first, counts only when it was faster
        int other = 1 - Phone.number(race, "me");
        long otherTime = ((long[]) Phone.get(Phone.get(race, "timer"), "elapsedTimes"))[other];
        boolean otherFinished = Boolean.TRUE.equals(Phone.get(((Object[]) Phone.get(race, "cars"))[other], "finished"));
        assertEquals(otherFinished && otherTime < time ? 1 : 0, Phone.number(race, "ahead"));
        Phone.press("SOFT2"); // Continue
        assertEquals(training, Phone.await("TrainingScreen"));
    }
}
