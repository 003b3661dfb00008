package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dare.mobile.CarController;

import org.junit.Test;

/** A car (20 x 10, heading +x unless turned) driven by the race step against walls and obstacles. */
public class CollisionTest {
    private Track track;
    private RaceTimer timer;
    private CarController car;
    private WorldObject obstacle;

    private void carBefore(int type, int x, int y) throws Exception {
        carAmong(100, 200, new int[][] { { type, x, y, 0, 0 } });
    }

    // the car at (x, y), then the objects {type, x, y, status, subject}
    private void carAmong(int x, int y, int[][] objects) throws Exception {
        int[][] all = new int[objects.length + 1][];
        all[0] = new int[] { Fixture.CAR, x, y, -1, 1 };
        System.arraycopy(objects, 0, all, 1, objects.length);
        track = Fixture.track(all);
        car = track.dynamicMap.cars[0];
        obstacle = track.dynamicMap.getObject(1);
        timer = new RaceTimer(track.playerConfig, track.dynamicMap.cars, 1, true, Fixture.race());
    }

    private void drive(int steps) {
        for (int i = 0; i < steps; i++) {
            track.update(timer);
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
        car.pressLeft(); // held there, it still steers
        drive(10);
        assertTrue("heading " + car.heading, car.heading > 45 && car.heading < 180);
    }

    @Test
    public void aCarScrapingAlongAWallSlidesOn() throws Exception {
        // heading a little east of south, its right side against a wall of three blocks
        carAmong(100, 200, new int[][] { { Fixture.WALL, 119, 190, 0, 0 }, { Fixture.WALL, 119, 250, 0, 0 }, { Fixture.WALL, 119, 310, 0, 0 } });
        car.owner.setAngle(275);
        car.pressAccelerate();
        drive(40);
        assertTrue("y " + car.owner.worldY, car.owner.worldY > 260);
    }

    @Test
    public void aCarWedgedBetweenTwoObstaclesIsPushedClearOfBothAndDrivesOn() throws Exception {
        // the gap between the walls (100..118) is narrower than the car (20)
        carAmong(99, 200, new int[][] { { Fixture.WALL, 80, 170, 0, 0 }, { Fixture.WALL, 118, 170, 0, 0 } });
        WorldObject other = track.dynamicMap.getObject(2);
        car.pressAccelerate();
        drive(30);
        assertFalse(MathUtil.overlaps(car.owner, other));
        assertTrue("x " + car.owner.worldX, car.owner.worldX > 140);
    }

    @Test
    public void aWallAtTheWorldsEdgeHasItsLineAsItsOutline() {
        Polyline line = new Polyline();
        line.addPoint(0, 0);
        line.addPoint(0, 100);
        WorldObject edge = new WorldObject(new DynamicResource(line, 1, 100, 0, 50), false, false, null);
        assertEquals(2, edge.getSprite().size());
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
