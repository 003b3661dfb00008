/*
 * Keeps race timing for a set of cars: staggered release countdowns, each car's elapsed race time,
 * lap counts, best laps, and split times measured against whichever car first reached each node on
 * a lap. The constructor calls reset(), which walks every rib route of track.graph from originX to
 * originY and selects the nodes that all routes pass through. start() then stamps the clock, and
 * updateRace() is called repeatedly. Each call advances countdowns or elapsed times, and when a
 * car's body hits one of its controller's checkpoint points it passes that node to onCheckpoint.
 * onCheckpoint does the lap and split bookkeeping and calls onCarFinished after the last lap,
 * while the listener is told of releases and penalties.
 */
package unnamed;

import dare.mobile.CarController;

import java.util.Vector;

public class RaceTimer {

    private ResourceDescriptor track;

    private CarController[] cars;
    private long[] elapsedTimes;
    private long lastUpdateTime;
    /**
     * Set once a car's countdown has run out and it is let onto the track. Only cars with this
     * flag accumulate race time or are checked for penalties. reset and start set it for one car
     * up front: index 1, or index 0 when there is a single car.
     */
    private boolean[] released;
    private boolean[] finished;
    private int[] lapCounts;
    private int totalLaps = 1;
    private int finishedCount = 0;
    /**
     * Indexed [lap - 1][node]: the elapsed time of the first car to reach each node on that lap,
     * or -1 until one has; later cars' splits are measured against it.
     */
    private int[][] lapTimes;
    private boolean running = false;
    /**
     * Countdown seconds per car: set from the release schedule while the car is held, then
     * decremented once per updateRace call after release, stopping at -10.
     */
    public int[] timeLeft;
    private long startTime = 0;

    /**
     * Release stagger in milliseconds: car i is held until releaseInterval * (carCount - i - 1) has
     * passed since start.
     */
    public static int releaseInterval = 7500;
    private boolean[] penalized;
    /**
     * Stays -1 until the car completes a lap through originY.
     */
    private long[] bestLaps;
    /**
     * Elapsed time at which the current lap began; a lap time is elapsedTimes minus this.
     */
    private long[] lastLapElapsed;
    private RaceGame listener;

    public RaceTimer(ResourceDescriptor desc, CarController[] cars, int totalLaps, boolean host, RaceGame listener) {
        this.track = desc;
        this.listener = listener;

        this.cars = cars;
        this.totalLaps = totalLaps;

        this.elapsedTimes = new long[cars.length];
        this.released = new boolean[cars.length];
        this.finished = new boolean[cars.length];
        this.penalized = new boolean[cars.length];
        this.timeLeft = new int[cars.length];
        this.bestLaps = new long[cars.length];
        this.lastLapElapsed = new long[cars.length];
        reset();
    }

    /**
     * Rebuilds all per-race state; lapCounts and lapTimes are reallocated here, so totalLaps and
     * the node count of track.graph are read fresh each time.
     */
    public final void reset() {

        for (int i = 0; i < cars.length; i++) {
            elapsedTimes[i] = 0;
            released[i] = false;
            finished[i] = false;
            timeLeft[i] = 4;
            penalized[i] = false;
            bestLaps[i] = -1;
            lastLapElapsed[i] = 0;
        }
        if (cars.length > 1) {
            released[1] = true;
        } else {
            released[0] = true;
        }
        running = true;
        finishedCount = 0;
        lapCounts = new int[cars.length];
        NodeGraph setup = track.graph;
        lapTimes = new int[totalLaps][setup.nodeCount()];
        // Each route is the list of fixed nodes passed from originX to originY. If there are no
        // routes at all, every node ends up selected, because the inner test never fails.
        Vector headWays = collectRoutes(null, new Vector(), setup.originX, setup);
        // A node is selected when every route to the finish passes through it
        for (int i = 0; i < setup.nodeCount(); i++) {
            Point p = setup.getNode(i);
            boolean allowed = true;
            for (int v = 0; v < headWays.size(); v++) {
                boolean f2 = false;
                Vector vector = (Vector) headWays.elementAt(v);
                for (int x = 0; x < vector.size(); x++) {
                    Point p2 = (Point) vector.elementAt(x);
                    if (p2.equals(p)) {
                        f2 = true;
                        break;
                    }
                }
                if (!f2) {
                    allowed = false;
                    break;
                }
            }
            setup.selectNode(i, allowed);
        }
        for (int i = 0; i < cars.length; i++) {
            cars[i].setCheckpoint(this, null);
            lapCounts[i] = 0;
        }
        for (int i = 0; i < setup.nodeCount(); i++) {
            for (int q = 0; q < totalLaps; q++) {
                lapTimes[q][i] = -1;
            }
            // Weight holds the highest lap on which some car has reached the node; zero means no
            // car has yet.
            setup.setGroup(i, 0);
            setup.setWeight(i, 0);
        }
    }

    /**
     * Stamps both startTime and lastUpdateTime, so release countdowns and the first elapsed step
     * are measured from now; timeLeft and lapCounts keep the values reset gave them.
     */
    public final void start() {
        startTime = lastUpdateTime = System.currentTimeMillis();
        running = true;
        for (int i = 0; i < cars.length; i++) {
            elapsedTimes[i] = 0;
            released[i] = false;
            finished[i] = false;
            penalized[i] = false;
            bestLaps[i] = -1;
            lastLapElapsed[i] = 0;
        }
        if (cars.length > 1) {
            released[1] = true;
            listener.onCarReleased(1);
        } else {
            released[0] = true;
            listener.onCarReleased(0);
        }
    }

    // Collects, for every route from the given node to the finish, the fixed nodes passed on the way
    private Vector collectRoutes(Vector list, Vector result, int from, NodeGraph graph) {
        // Each rib branches on its own copy of the path, so sibling routes never share fixed
        // nodes. A branch that reaches originY stores the path as it stood at the current node, so
        // originY itself is never in it. A node without ribs adds no route.
        if (list == null) {
            list = new Vector();
        }
        Point fpt = graph.getNode(from);
        if (NodeGraph.isFixed(fpt)) {
            list.addElement(fpt);
        }
        Vector<Rib> positions = graph.getRibs(from);
        for (int i = 0; i < positions.size(); i++) {
            Rib r = (Rib) positions.elementAt(i);
            Vector v = new Vector();
            for (int x = 0; x < list.size(); x++) {
                v.addElement(list.elementAt(x));
            }
            int toIndex = graph.indexOfNode(r.end);
            if (toIndex != graph.originY) {
                collectRoutes(v, result, toIndex, graph);
            } else {
                result.addElement(list);
            }
        }
        return result;
    }

    /**
     * Recomputes every car's countdown from a given start and reference time instead of reading
     * the clock.
     */
    public final void updateTimes(long startTime, long savedTime) {
        for (int i = 0; i < cars.length; i++) {
            updateCarTime(startTime, savedTime, i);
        }
    }

    /**
     * Example with three cars: car 0 is held 15000 ms, car 1 7500 ms and car 2 0 ms, and at 4000
     * ms car 0 shows (15000 - 4000) / 1000 = 11 seconds. Once its time has passed, a car is
     * flagged, its countdown is zeroed and the listener is told.
     */
    private void updateCarTime(long startTime, long savedTime, int i) {
        long elapsed = (savedTime - startTime);
        int index = cars.length - i - 1;
        long maxTime = (releaseInterval * index);
        if (elapsed > maxTime) {
            released[i] = true;
            timeLeft[i] = 0;
            listener.onCarReleased(i);
            return;
        }
        timeLeft[i] = (int) ((maxTime - elapsed) / 1000);
    }

    public final void updateRace() {
        // Needs start() first; does nothing when not running or once every car has finished.
        if (!running || finishedCount >= cars.length) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Time since the previous call, added to each released car's elapsed time; resetClock
        // moves this base so a pause is not counted.
        long elapsed = (currentTime - lastUpdateTime);
        for (int i = 0; i < cars.length; i++) {
            if (!released[i]) {
                updateCarTime(startTime, currentTime, i);
                continue;
            }
            // A finished car is flagged penalized, and the listener told, when its elapsed time is
            // below any other car's; the check runs on every call.
            if (finished[i]) {
                for (int v = 0; v < cars.length; v++) {
                    if (i != v) {
                        if (elapsedTimes[i] < elapsedTimes[v]) {
                            penalized[i] = true;
                            listener.onCarPenalized(i);
                            break;
                        }
                    }
                }
                continue;
            }
            // Race time only starts counting after the car crosses its first checkpoint and
            // lapCounts becomes 1.
            if (lapCounts[i] > 0) {
                elapsedTimes[i] += elapsed;
            }
            if (timeLeft[i] > -10) {
                timeLeft[i]--;
            }
        }
        lastUpdateTime = currentTime;
        NodeGraph setup = track.graph;
        for (int i = 0; i < cars.length; i++) {
            CarController controller = cars[i];
            WorldObject small = controller.owner;
            Vector checkPoints = controller.checkpoints;
            // At most one checkpoint hit is handled per car per call, the first one found in the
            // controller's list.
            for (int k = 0; k < checkPoints.size(); k++) {
                Point checkPoint = (Point) checkPoints.elementAt(k);
                if (setup.hitsNode(small, checkPoint)) {
                    int index = setup.indexOfNode(checkPoint);
                    controller.setCheckpoint(this, checkPoint);
                    onCheckpoint(i, index, setup);
                    break;
                }
            }
        }
    }

    public final void onCheckpoint(int car, int i, NodeGraph setup) {
        int group = setup.getGroup(i);
        int weight = setup.getWeight(i);
        // The first checkpoint, or any checkpoint after the car has passed totalLaps, starts lap 1
        // without recording a split.
        if (lapCounts[car] <= 0 || lapCounts[car] > totalLaps) {
            lapCounts[car] = 1;
            cars[car].setLap(1, totalLaps);
            lastLapElapsed[car] = elapsedTimes[car];
        } else {
            // A weight below the current lap means this car is the first to reach node i on this
            // lap, so it records the reference time and shows a zero split. Example: a car on lap
            // 2 at a node with weight 1 stores lapTimes[1][i] and sets the weight to 2. A later
            // car on lap 2 then finds 2 > 2 false and is shown its own elapsed time minus that
            // stored time.
            if (lapCounts[car] > weight) {
                lapTimes[lapCounts[car] - 1][i] = (int) elapsedTimes[car];
                setup.setWeight(i, lapCounts[car]);
                cars[car].setSplitTime(0);
                cars[car].showSplitTime();
            } else {
                int time = lapTimes[lapCounts[car] - 1][i];
                cars[car].setSplitTime((int) (elapsedTimes[car] - time));
                cars[car].showSplitTime();
            }
            // Crossing originY completes a lap. The lap time is elapsed minus lastLapElapsed, e.g.
            // 95000 - 60000 = 35000 ms, and it replaces bestLaps when smaller or when none is set
            // yet.
            if (i == setup.originY && lapCounts[car] > 0) {
                long lastLap = elapsedTimes[car] - lastLapElapsed[car];
                Log.debug("Check best time: car " + car + " time " + lastLap + " best " + bestLaps[car]);
                if (bestLaps[car] == -1 || lastLap < bestLaps[car]) {
                    bestLaps[car] = lastLap;
                }
                lapCounts[car]++;
                // Going past the last lap finishes the car; lastLapElapsed is updated afterwards
                // in either case.
                if (lapCounts[car] > totalLaps) {
                    onCarFinished(car);
                } else {
                    cars[car].setLap(lapCounts[car], totalLaps);
                }
                lastLapElapsed[car] = elapsedTimes[car];
                Log.debug("Start new lap: car " + car + " time " + elapsedTimes[car]);
            }
        }
    }

    /**
     * Once finishedCount reaches the car count, updateRace stops doing anything.
     */
    public final void markFinished(int car) {
        finished[car] = true;
        finishedCount++;
    }

    /**
     * Every car's subject receives the finisher's index and its elapsed time narrowed to int.
     */
    public void onCarFinished(int car) {
        System.out.println("OnCarFinished: " + car);
        cars[car].finish();
        markFinished(car);
        for (int i = 0; i < cars.length; i++) {
            Subject sub = cars[i].owner.getSubject();
            sub.onEvent(car, (int) elapsedTimes[car]);
        }
    }

    public final long getBestLap(int car) {
        return bestLaps[car];
    }

    public final long getElapsed(int car) {
        return elapsedTimes[car];
    }

    public final void setElapsed(long value, int car) {
        elapsedTimes[car] = value;
    }

    public final int getCarCount() {
        return cars.length;
    }

    /**
     * Moves the delta base to now, so the next updateRace adds nothing for the time since the last
     * call.
     */
    public final void resetClock() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Adds to accumulator the next nodes reachable from node. With checkAllowed set, non-fixed
     * targets are walked through recursively until fixed ones are found, and only those are added.
     * A null node yields the originX node, a node not in the setup adds nothing, and targets
     * already present are not added twice.
     */
    public final void collectNext(Point node, boolean checkAllowed, Vector accumulator) {
        NodeGraph setup = track.graph;
        if (node == null) {
            accumulator.addElement(setup.getNode(setup.originX));
        } else {
            int index = setup.indexOfNode(node);
            if (index != -1) {
                Vector<Rib> ribs = setup.getRibs(index);
                for (int i = 0; i < ribs.size(); i++) {
                    Rib r = (Rib) ribs.elementAt(i);
                    Point target = r.end;
                    if (!checkAllowed || NodeGraph.isFixed(target)) {
                        if (!accumulator.contains(target)) {
                            accumulator.addElement(target);
                        }
                    } else {
                        collectNext(target, checkAllowed, accumulator);
                    }
                }
            }
        }
    }

    public final boolean isReleased(int car) {
        return released[car];
    }

    public final boolean isPenalized(int car) {
        return penalized[car];
    }
}
