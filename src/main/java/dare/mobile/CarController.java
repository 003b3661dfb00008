package dare.mobile;

import java.util.Vector;

import unnamed.NodeGraph;
import unnamed.Controller;
import unnamed.DynamicMap;
import unnamed.RaceTimer;
import unnamed.Layout;
import unnamed.MathUtil;
import unnamed.Point;
import unnamed.Rib;
import unnamed.Track;
import unnamed.WorldObject;

/**
 * The car: its figures from a car line, the pressed controls, a plain speed / heading / grip step per
 * tick, the route a computer driver follows and the race state the race screen shows. Angles are
 * degrees 0..360, counterclockwise on the ground plane (x, 2y) as MathUtil.angle gives them; speeds
 * are pixels per tick.
 */
public class CarController extends Controller {

    // the car line: name;acceleration;maxSpeed;brakes;handling;mass;accelerationTime;motorType;power;price;basePrice;frontGrip;rearGrip
    public String name, accelerationTime, motorType;
    public int acceleration, maxSpeed, brakes, mass, power, price, basePrice, frontGrip, rearGrip;
    private int handling;

    public int carType;
    // the variant WorldObject.changeType gives the car
    public int direction;

    public boolean accelerating, braking, steeringLeft, steeringRight, handbraking;
    // pushed off something since the last step (MathUtil.collide)
    private boolean held;

    public double heading, moveDirection, forwardSpeed;
    // position (as passed to WorldObject.setPosition) and velocity on the ground plane, y up
    private double x, y, vx, vy;

    // computer driver: the car's contact point, thresholds scaled to the car, the backing-up manoeuvre
    public Point position;
    public double speedScale, lookAheadFactor;
    public int stuckTicks, reverseState, reverseStartAngle, reverseStartX, reverseStartY, reverseDistance;
    public boolean reverseRight;
    public double reversedDistance;
    private Point target;
    // where the map placed the car, for a restart
    private int startX, startY, startAngle;

    public Vector checkpoints = new Vector();
    public int lap, lapCount, splitTime;
    public long splitShownAt;
    public boolean finished;

    public void parse(String line) {
        String[] f = new String[13];
        for (int i = 0, from = 0; i < f.length; i++) {
            int to = line.indexOf(';', from);
            f[i] = line.substring(from, to < 0 ? line.length() : to);
            from = to + 1;
        }
        name = f[0];
        acceleration = Integer.parseInt(f[1]);
        maxSpeed = Integer.parseInt(f[2]);
        brakes = Integer.parseInt(f[3]);
        handling = Integer.parseInt(f[4]);
        mass = Integer.parseInt(f[5]);
        accelerationTime = f[6];
        motorType = f[7];
        power = Integer.parseInt(f[8]);
        price = Integer.parseInt(f[9]);
        basePrice = Integer.parseInt(f[10]);
        frontGrip = Integer.parseInt(f[11]);
        rearGrip = Integer.parseInt(f[12]);
        // SimpleAi's speed thresholds (6, 16, 23) suit a top speed of 30; a poorer handling looks further ahead
        speedScale = maxSpeed / 300.0;
        lookAheadFactor = 2 - handling / 100.0;
    }

    // the car line is the owner's label (its car type's tag)
    public void parseArgs(String s) {
        parse(s);
        if (position == null) {
            startX = owner.getScreenX();
            startY = owner.getScreenY();
            startAngle = owner.angle;
        }
        vx = vy = 0;
        moveDirection = heading = owner.angle;
        setPosition(owner.getScreenX(), owner.getScreenY());
    }

    // a restart (DynamicMap.restoreObjects) puts the car back where the map placed it, controls released
    public void onStep(DynamicMap map) {
        owner.setPosition(startX, startY);
        owner.setAngle(startAngle);
        accelerating = braking = steeringLeft = steeringRight = handbraking = false;
    }

    public int getHandling() {
        return handling;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
        position = new Point(MathUtil.round(x) + owner.getSpriteWidth(), MathUtil.round(y) + owner.getSpriteHeight());
    }

    // the car's own position, not the owner's rounded one: MathUtil.collide pushes the car on from here
    public double getPositionX() {
        return x;
    }

    public double getPositionY() {
        return y;
    }

    public boolean accepts(WorldObject obj, Track track) {
        // stands or is held against something (a hit takes away its speed into it): SimpleAi backs up after a while
        if (getSpeed() < 1) {
            stuckTicks++;
        } else {
            stuckTicks = 0;
        }
        // an angle set from outside (the map, a network snapshot) is taken over
        if (owner.angle != MathUtil.round(heading) % 360) {
            heading = owner.angle;
        }
        // steering turns the car as fast as its handling and front grip allow, following the signed
        // speed, or the pedal pressed while the car is held against something
        double steer = (steeringLeft ? 1 : 0) - (steeringRight ? 1 : 0);
        heading += steer * (3 + handling / 15.0) * frontGrip / 100.0 * (handbraking ? 1.5 : 1)
                * (held && (accelerating || braking) ? (accelerating ? 1 : -1) : Math.max(-1, Math.min(1, forwardSpeed / 2)));
        held = false;
        heading = (heading + 360) % 360;
        double cos = Math.cos(Math.toRadians(heading));
        double sin = Math.sin(Math.toRadians(heading));
        forwardSpeed = vx * cos + vy * sin;
        double side = vy * cos - vx * sin;
        if (accelerating) {
            forwardSpeed += acceleration / 400.0;
        }
        // braking slows the car, and once it stands it reverses
        if (braking) {
            forwardSpeed -= forwardSpeed > 0 ? brakes / 200.0 : acceleration / 800.0;
        }
        if (handbraking) {
            forwardSpeed *= 0.95;
        }
        forwardSpeed = Math.max(-maxSpeed / 30.0, Math.min(maxSpeed / 10.0, forwardSpeed * 0.99));
        // the rear grip takes the sideways slide away; the handbrake lets the car drift
        side *= 1 - rearGrip / (handbraking ? 400.0 : 100.0);
        vx = forwardSpeed * cos - side * sin;
        vy = forwardSpeed * sin + side * cos;
        moveDirection = getSpeed() > 0 ? Math.toDegrees(MathUtil.angle(0, 0, vx, -vy)) : heading;
        owner.setPosition(x + vx, y - vy / 2);
        owner.setAngle(MathUtil.round(heading) % 360);
        Layout.bufferSprite(owner);
        return false;
    }

    public double getSpeed() {
        return Math.sqrt(vx * vx + vy * vy);
    }

    // the speed travels in the snapshot in place of a mass (CrashableController reads it too)
    public double getMass() {
        return getSpeed();
    }

    // sets the speed along the direction of motion (a network snapshot)
    public void setMass(double speed) {
        vx = speed * Math.cos(Math.toRadians(moveDirection));
        vy = speed * Math.sin(Math.toRadians(moveDirection));
    }

    /**
     * The car has hit something and been pushed off it along (nx, ny) on the ground plane: the speed
     * into it is taken away, the speed along it stays. Held there, the car steers as when it moves.
     */
    public void hit(double nx, double ny) {
        double n = nx * nx + ny * ny;
        double into = vx * nx + vy * ny;
        if (n > 0 && into < 0) {
            vx -= into * nx / n;
            vy -= into * ny / n;
        }
        held = true;
    }

    public double getMaxForce() {
        return moveDirection;
    }

    public int getColorIndex() {
        return direction;
    }

    public void applyMotion(double speed, int frontGrip, int rearGrip) {
        setMass(speed);
        this.frontGrip = frontGrip;
        this.rearGrip = rearGrip;
    }

    public void applyEngine(int maxSpeed, int carType) {
        this.maxSpeed = maxSpeed;
        this.carType = carType;
    }

    public void applyCorrection(int colorIndex, int angle, int moveDirection) {
        direction = colorIndex;
        heading = angle;
        this.moveDirection = moveDirection;
    }

    public void setRoute(NodeGraph route) {
        target = route.getNode(route.originX);
    }

    public Point getTarget(NodeGraph route) {
        return target;
    }

    public Point nextTarget(NodeGraph route) {
        Vector ribs = route.getRibs(route.indexOfNode(target));
        if (ribs.size() == 0) {
            return null;
        }
        return target = ((Rib) ribs.elementAt(0)).end;
    }

    // the next fixed nodes after node (the first one when node is null, a new race) are the checkpoints
    public void setCheckpoint(RaceTimer timer, Point node) {
        if (node == null) {
            lap = 0;
            finished = false;
            splitShownAt = 0;
        }
        checkpoints.removeAllElements();
        timer.collectNext(node, true, checkpoints);
    }

    public void setLap(int lap, int lapCount) {
        this.lap = lap;
        this.lapCount = lapCount;
    }

    public void setSplitTime(int splitTime) {
        this.splitTime = splitTime;
    }

    public void showSplitTime() {
        splitShownAt = System.currentTimeMillis();
    }

    // a finished car takes no more checkpoints (a restart hands them out again)
    public void finish() {
        finished = true;
        checkpoints.removeAllElements();
    }

    public void pressAccelerate() {
        accelerating = true;
    }

    public void releaseAccelerate() {
        accelerating = false;
    }

    public void pressBrake() {
        braking = true;
    }

    public void releaseBrake() {
        braking = false;
    }

    public void pressLeft() {
        steeringLeft = true;
    }

    public void releaseLeft() {
        steeringLeft = false;
    }

    public void pressRight() {
        steeringRight = true;
    }

    public void releaseRight() {
        steeringRight = false;
    }

    public void pressHandbrake() {
        handbraking = true;
    }

    public void releaseHandbrake() {
        handbraking = false;
    }
}
