package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dare.mobile.CarController;

import org.junit.Test;

/** A car (20 x 10, heading +x) driven by the race step against an obstacle ahead of it. */
public class CollisionTest {
    private Track track;
    private InputState input;
    private CarController car;
    private WorldObject obstacle;

    private void carBefore(int type, int x, int y) throws Exception {
        track = Fixture.track(new int[][] { { Fixture.CAR, 100, 200, -1, 1 }, { type, x, y, 0, 0 } });
        car = track.dynamicMap.cars[0];
        obstacle = track.dynamicMap.getObject(1);
        input = new InputState(track.playerConfig, track.dynamicMap.cars, 1, true, Fixture.race());
    }

    private void drive(int steps) {
        for (int i = 0; i < steps; i++) {
            track.update(input);
            assertFalse(obstacle.status == 0 && MathUtil.overlaps(car.owner, obstacle));
        }
    }

    @Test
    public void aWallStopsTheCar() throws Exception {
        carBefore(Fixture.WALL, 200, 175);
        car.pressAccelerate();
        drive(60);
        assertTrue(car.owner.worldX + 20 < obstacle.worldX);
        assertTrue(car.owner.worldX + 20 > obstacle.worldX - 10); // it got there
    }

    @Test
    public void aCrateTouchedSlowlyBlocksTheCar() throws Exception {
        carBefore(Fixture.CRATE, 130, 200);
        car.setMass(0.5); // px/tick; the crate gives way over 1
        drive(60);
        assertEquals(0, obstacle.status);
        assertTrue(car.owner.worldX + 20 < obstacle.worldX);
        assertTrue(car.owner.worldX + 20 > obstacle.worldX - 3);
    }

    @Test
    public void aCrateHitFastExplodesAndLetsTheCarThrough() throws Exception {
        carBefore(Fixture.CRATE, 130, 200);
        car.setMass(3);
        drive(60);
        assertEquals(-3, obstacle.status);
        assertEquals(1, obstacle.getFrameIndex()); // its last frame
        assertTrue(car.owner.worldX > obstacle.worldX + 10);
    }
}
