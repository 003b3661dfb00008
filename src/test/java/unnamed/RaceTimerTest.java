/*
 * Builds a track with Fixture, holding two cars and one Subject that records each onEvent as
 * "car:time", then drives a RaceTimer by hand. Checkpoints arrive in one of two ways. pass sets a
 * car's elapsed time and then reports the node. Otherwise a car's object is placed on node 0
 * (1000, 1000) or node 1 (2000, 1000), and updateRace is called. Fixture.race supplies a RaceGame
 * whose constructor never ran, to act as the timer's listener. The setup rebuilds the track, the
 * recorder and the timer before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dare.mobile.CarController;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Race timing: release, laps, splits, best lap, finish, penalty, restart (route: node 0 start/finish, node 1). */
public class RaceTimerTest {
    /**
     * Filled by the subject's onEvent, in the order the calls arrive.
     */
    private final Vector told = new Vector();
    private ResourceDescriptor route;
    private CarController[] cars;
    private RaceTimer timer;

    @Before
    public void twoCarsTwoLaps() throws Exception {
        Subject subject = new Subject("each car's") {
            public void onEvent(int car, int time) {
                told.addElement(car + ":" + time);
            }
        };
        // Both cars carry 1 in their last field, so both belong to the recording subject.
        Track track = Fixture.track(new int[][] { { Fixture.CAR, 100, 100, -1, 1 }, { Fixture.CAR, 100, 200, -1, 1 } }, subject);
        route = track.playerConfig;
        cars = track.dynamicMap.cars;
        // Two laps per car.
        timer = new RaceTimer(route, cars, 2, true, Fixture.race());
    }

    private void pass(int car, int node, int time) {
        // The elapsed time is set first, so the timer reads it when it scores the node.
        timer.setElapsed(time, car);
        timer.onCheckpoint(car, node, route.graph);
    }

    @Test
    public void carsAreReleasedOneStaggerApartLastCarFirst() throws Exception {
        RaceTimer three = new RaceTimer(route, new CarController[] { new CarController(), new CarController(), new CarController() }, 1, true, Fixture.race());
        // At 4000 ms the last car, car 2, is out and car 0 is still held.
        three.updateTimes(0, 4000);
        assertTrue(three.isReleased(2));
        assertFalse(three.isReleased(0));
        assertEquals(11, three.timeLeft[0]); // held 2 x 7500 ms: 11 whole seconds to go
        // 15001 ms is just past car 0's release at 2 x 7500 = 15000 ms.
        three.updateTimes(0, 15001);
        assertTrue(three.isReleased(0));
    }

    @Test
    public void aLapEndsAtTheFinishTheBestLapIsKeptAndTheLastLapFinishes() {
        // The first crossing of node 0 starts lap 1 rather than ending a lap, so there is no best
        // lap yet (-1).
        pass(0, 0, 0);
        assertEquals(1, cars[0].lap);
        assertEquals(2, cars[0].lapCount);
        assertEquals(-1, timer.getBestLap(0));
        pass(0, 1, 10000);
        // Lap 1 runs from 0 to 30000 ms, so 30000 becomes the first best lap.
        pass(0, 0, 30000);
        assertEquals(2, cars[0].lap);
        assertEquals(30000, timer.getBestLap(0));
        pass(0, 1, 40000);
        assertFalse(cars[0].finished);
        pass(0, 0, 50000);
        // Lap 2 runs from 30000 to 50000 ms, which is 20000 and beats 30000. With lapCount 2, this
        // crossing also finishes the car.
        assertEquals(20000, timer.getBestLap(0));
        assertTrue(cars[0].finished);
        assertEquals(2, told.size()); // every car's subject hears of it
        assertEquals("0:50000", told.elementAt(1));
    }

    @Test
    public void aSplitIsTheGapToTheFirstCarAtThatNodeOnThatLap() {
        // Both cars start lap 1 at 0 ms.
        pass(0, 0, 0);
        pass(1, 0, 0);
        pass(0, 1, 10000);
        // Car 0 is first at node 1 on lap 1, so its split is 0 and it is shown.
        assertEquals(0, cars[0].splitTime);
        assertTrue(cars[0].splitShownAt > 0);
        pass(1, 1, 12500);
        // 12500 - 10000 = 2500 ms behind car 0 at node 1.
        assertEquals(2500, cars[1].splitTime);
        pass(1, 0, 29000);
        // Car 1 is first back at node 0, at 29000, so car 0's 30000 gives a split of 1000.
        assertEquals(0, cars[1].splitTime);
        pass(0, 0, 30000);
        assertEquals(1000, cars[0].splitTime);
    }

    @Test
    public void theClockRunsFromTheFirstCheckpointUntilTheCarFinishes() throws Exception {
        // start begins the real clock; a car's elapsed time stays 0 until the car crosses node 0.
        timer.start();
        Thread.sleep(30);
        timer.updateRace();
        assertEquals(0, timer.getElapsed(1)); // released, not yet over the line
        // updateRace finds car 1's object on node 0 and begins lap 1 for it.
        cars[1].owner.placeAt(1000, 1000); // onto node 0
        timer.updateRace();
        assertEquals(1, cars[1].lap);
        Thread.sleep(30);
        timer.updateRace();
        long time = timer.getElapsed(1);
        assertTrue(time > 0);
        // Once the car is marked finished its time is frozen: 30 ms later the value has not
        // changed.
        timer.markFinished(1);
        Thread.sleep(30);
        timer.updateRace();
        assertEquals(time, timer.getElapsed(1));
    }

    @Test
    public void aFinishedCarTakesNoMoreCheckpointsSoTheOthersStillFinish() throws Exception {
        // A one-lap race on the same cars: line, node 1, line finishes a car.
        RaceTimer oneLap = new RaceTimer(route, cars, 1, true, Fixture.race());
        oneLap.start();
        for (int car = 1; car >= 0; car--) { // car 1 finishes and drives round once more, then car 0 finishes
            // Car 1 is placed 3 + 2 = 5 times and finishes on the third placement, then drives on.
            // Car 0 is placed 3 times.
            for (int k = 0; k < 3 + 2 * car; k++) {
                cars[car].owner.placeAt(k % 2 == 0 ? 1000 : 2000, 1000); // the line, node 1, the line...
                oneLap.updateRace();
            }
        }
        assertEquals(4, told.size()); // each finish heard by both subjects, once
        // After car 1's extra round, car 0 still finished, and its finish was heard next.
        assertTrue(((String) told.elementAt(0)).startsWith("1:"));
        assertTrue(((String) told.elementAt(2)).startsWith("0:"));
    }

    @Test
    public void aRestartSendsTheComputerCarBackToTheStartOfItsRoute() throws Exception {
        // A single computer car, with SimpleAi as subject 1.
        Track track = Fixture.track(new int[][] { { Fixture.CAR, 100, 100, -1, 1 } }, new SimpleAi());
        NodeGraph ring = track.getRoute();
        CarController car = track.dynamicMap.cars[0];
        // nextTarget moves the target on along the ring, so the restart has something to undo.
        Point start = car.getTarget(ring);
        assertFalse(start.equals(car.nextTarget(ring))); // on along its route
        RaceGame race = Fixture.race();
        race.track = track;
        race.timer = new RaceTimer(track.playerConfig, track.dynamicMap.cars, 1, true, race);
        // restart(0) must put back the target the car began with.
        race.restart(0);
        assertEquals(start, car.getTarget(ring));
    }

    @Test
    public void aSubjectWithoutACarPlaceOnTheTrackTakesNoPart() throws Exception {
        // the player and a computer driver, on a track with one car place: the player races alone
        Track track = Fixture.track(new int[][] { { Fixture.PLACE, 100, 100, -1, 1 } }, new int[] { Fixture.CAR, Fixture.CAR }, new Subject("player"), new SimpleAi());
        RaceTimer alone = new RaceTimer(track.playerConfig, track.dynamicMap.cars, 1, true, Fixture.race());
        alone.start();
        track.update(alone);
        // Only one car counts, because the computer driver has no place.
        assertEquals(1, alone.getCarCount());
        assertSame(track.dynamicMap.getObject(0), track.dynamicMap.cars[0].owner);
    }

    @Test
    public void aFinishedCarIsPenalizedWhileItsTimeIsBelowAnothersTime() {
        timer.setElapsed(60000, 0);
        timer.setElapsed(70000, 1);
        timer.markFinished(1);
        timer.updateRace();
        // Car 1 finished at 70000, above car 0's 60000, so it has no penalty.
        assertFalse(timer.isPenalized(1));
        timer.setElapsed(50000, 1);
        timer.updateRace();
        // At 50000, below car 0's 60000, car 1 is penalized.
        assertTrue(timer.isPenalized(1));
    }
}
