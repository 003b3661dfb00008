/*
 * Drives each attached CarController along a track's route. onAttach hands the route to every car;
 * onDetach runs one steering step per car through steerToward. steerToward either moves on to the
 * next waypoint when close and roughly aligned, runs a back-up manoeuvre when the car is stuck, or
 * sets steering and throttle from the heading error and the current speed.
 */
package unnamed;

import dare.mobile.CarController;

public final class SimpleAi extends Subject {

    /**
     * Shared counter that gives instances built with the no-argument constructor distinct names.
     */
    private static int idCounter = 0;

    public SimpleAi() {
        super("Simple AI id = " + idCounter++);
    }

    public SimpleAi(String name) {
        super(name);
    }

    public final void onAttach(final Track track) {
        final int controllers = listenerCount();
        for (int controllerIndex = 0; controllerIndex < controllers; ++controllerIndex) {
            final Controller controller = getListener(controllerIndex);
            if (controller instanceof CarController) {
                final CarController carController = (CarController) controller;
                if (track.getRoute() != null) {
                    carController.setRoute(track.getRoute());
                }
            }
        }
    }

    public final void onDetach(final Track track) {
        final NodeGraph route = track.getRoute();
        final int controllersCount = listenerCount();
        for (int i = 0; i < controllersCount; ++i) {
            final Controller controller = getListener(i);
            if (controller instanceof CarController) {
                final CarController carController = (CarController) controller;
                steerToward(route, carController);
            }
        }
    }

    /**
     * Both target and car Y coordinates are doubled before the angle and distance are computed, so
     * vertical separation counts twice.
     */
    private void steerToward(final NodeGraph route, final CarController car) {
        Point target;
        target = car.getTarget(route);
        if (target == null) {
            car.accelerating = false;
            car.braking = false;
            return;
        }
        int dx = target.x,
                dy = 2 * target.y,
                x1 = car.position.getX(),
                y1 = 2 * car.position.getY();

        final double angle = Math.toDegrees(MathUtil.angle(x1, y1, dx, dy)),
                distance = MathUtil.distance(x1, y1, dx, dy);

        final int targetLength = NodeGraph.getRadius(target);

        final double velocity = car.getSpeed();
        // Example: speed 10, target radius 30 and lookAheadFactor 1 give 55 + 1 = 56, so
        // maxDistance is 75.6.
        final double carDuration2 = 55 + (Math.abs(velocity * targetLength / 300.0) * car.lookAheadFactor);
        final double maxDistance = 1.35 * carDuration2;
        
        // close enough to the current target: switch to the next one
        if (distance < maxDistance) {
            // Folds the difference into 0–180: 350 versus 10 gives 340, which becomes 20.
            double angleDifference = Math.abs(angle - car.moveDirection);
            if (angleDifference > 180) {
                angleDifference = 360 - angleDifference;
            }
            // Switch to the next waypoint when the movement direction is within 35 degrees or the
            // car is inside half the threshold. Controls are not changed on this step in either
            // case.
            if (angleDifference < 35.0 || distance < maxDistance / 2) {
                final Object forNull = car.nextTarget(route);
                if (forNull != null) {
                    return;
                } else {
                    Log.warning("WARNING: No next target!", null);
                    return;
                }
            }
        }
        car.braking = false;
        car.steeringLeft = false;
        car.steeringRight = false;
        car.handbraking = false;
        // Normalised to -180..180; a negative value steers left and a positive value steers right
        // in every branch below.
        double deltaAng = (car.heading - angle);
        if (deltaAng > 180) {
            deltaAng = -360 + deltaAng;
        }
        if (deltaAng < -180) {
            deltaAng = 360 + deltaAng;
        }
        double angleDifference = Math.abs(car.moveDirection - angle);
        if (angleDifference > 180) {
            angleDifference = 360 - angleDifference;
        }
        // stuck for too long: start backing up
        if ((car.reverseState == 0) && (car.stuckTicks > 22)) {
            car.reverseState = 1;
            car.reverseRight = deltaAng < 0;
            car.reverseStartAngle = MathUtil.round(car.heading);
            car.reverseStartX = x1;
            car.reverseStartY = y1;
            car.stuckTicks = 0;
        }
        if (car.reverseState > 0) {
            // In state 1, while the heading stays within 75 degrees (mod 180) of where backing
            // began, brake with accelerate released and turn to the recorded side. After 20 stuck
            // ticks the manoeuvre is dropped.
            if ((car.reverseState == 1) && Math.abs(MathUtil.angleDifference(MathUtil.round(car.heading), car.reverseStartAngle) % 180) < 75) {
                if (car.stuckTicks < 20) {
                    car.releaseAccelerate();
                    car.pressBrake();
                } else {
                    car.reverseState = 0;
                    return;
                }
                if (car.reverseRight) {
                    car.pressRight();
                } else {
                    car.pressLeft();
                }
            } else {
                // Otherwise drive forward. Once forward speed is positive, the goal is 75% of the
                // distance covered in state 1. Each later step adds the current speed and raises
                // the state, until the goal is passed or the state exceeds 100.
                car.releaseBrake();
                car.pressAccelerate();
                if (car.reverseState == 1) {
                    if (car.forwardSpeed > 0) {
                        car.reverseDistance = MathUtil.round(MathUtil.distance(car.reverseStartX, car.reverseStartY, x1, y1) * 0.75);
                        car.reverseState = 2;
                        car.reversedDistance = 0.0;
                    }
                } else {
                    if ((car.reversedDistance > car.reverseDistance) || (car.reverseState > 100)) {
                        car.reverseState = 0;
                        car.stuckTicks = 0;
                    } else {
                        car.reversedDistance += car.getSpeed();
                        ++car.reverseState;
                    }
                }
            }
            return;
        }
        // Thresholds scale with speedScale; at 1.0 they are speeds 6, 16 and 23 and distances 1000
        // and 950.
        final double k1 = 6.0 * car.speedScale,
                k2 = 16.0 * car.speedScale,
                k3 = 23.0 * car.speedScale,
                k4 = 1000.0 * car.speedScale,
                k5 = 950.0 * car.speedScale,
                deltaYaw = Math.abs(deltaAng);
        // Heading error up to 5 degrees: accelerate, unless the car is faster than k3 and its
        // movement is over 30 degrees off within distance k4, in which case it brakes.
        if (deltaYaw <= 5) {
            if (velocity <= k3) {
                car.pressAccelerate();
            } else {
                if ((angleDifference > 30) && (distance < k4)) {
                    car.releaseAccelerate();
                    car.pressBrake();
                } else {
                    car.pressAccelerate();
                }
            }
            return;
        }
        if (deltaYaw <= 15) {
            if (deltaAng < 0) {
                car.pressLeft();
            } else {
                car.pressRight();
            }
            if (velocity <= k3) {
                car.pressAccelerate();
            } else {
                if ((angleDifference > 30) && (distance < k4)) {
                    car.releaseAccelerate();
                    car.pressBrake();
                } else {
                    car.pressAccelerate();
                }
            }
            return;
        }
        // Error of 15–30 degrees: steer. Above k3 the car lets off and brakes only when the target
        // is within k5.
        if (deltaYaw <= 30) {
            if (deltaAng < 0) {
                car.pressLeft();
            } else {
                car.pressRight();
            }
            if (velocity <= k3) {
                car.pressAccelerate();
                return;
            }
            car.releaseAccelerate();
            if (distance > k5) {
                car.releaseBrake();
            } else {
                car.pressBrake();
            }
            return;
        }
        // Error of 30–60 degrees: steer, accelerate up to k1, coast up to k2, and brake above
        // that.
        if (deltaYaw <= 60) {
            if (deltaAng < 0) {
                car.pressLeft();
            } else {
                car.pressRight();
            }
            if (velocity <= k1) {
                car.pressAccelerate();
                return;
            }
            if (velocity <= k2) {
                car.releaseAccelerate();
                return;
            }
            if (velocity <= k3) {
                car.releaseAccelerate();
                car.pressBrake();
            } else {
                car.releaseAccelerate();
                car.pressBrake();
            }
            return;
        }
        // Error above 60 degrees: same speed bands as above, but the handbrake is used instead of
        // the brake.
        if (deltaAng < 0) {
            car.pressLeft();
        } else {
            car.pressRight();
        }
        if (velocity <= k1) {
            car.pressAccelerate();
            return;
        }
        if (velocity <= k2) {
            car.releaseAccelerate();
            return;
        }
        if (velocity <= k3) {
            car.releaseAccelerate();
            car.pressHandbrake();
        } else {
            car.releaseAccelerate();
            car.pressHandbrake();
        }
    }
}
