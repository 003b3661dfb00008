package dare.mobile;

import java.util.Random;

import unnamed.Layout;
import unnamed.DynamicMap;
import unnamed.Controller;
import unnamed.MathUtil;
import unnamed.Point;
import unnamed.WorldObject;
import unnamed.Track;

public class CrashableController extends Controller {

    // Controlled object state:
    private short delay = 0;
    private byte savedState = 0;

    // Random generator:
    private static final Random random = new Random(System.currentTimeMillis()*System.currentTimeMillis());

    /**
     * Advances the participant's angle and wraps its animation while the owner is not disabled.
     *
     * @return false
     */
    public final boolean accepts(WorldObject participant, Track track) {
        if (owner.status > -3) {
            int fc = participant.getFrameCount();
            // Declarative move:
            participant.setAngle(participant.angle + participant.type.subtype);
            if (participant.getFrameIndex() == fc - 1) {
                participant.setFrameIndex(0);
            }
        }
        return false;
    }

    /**
     * The actual restriction algorithm. Once the participant is fast enough, the owner switches to its last frame
     * and is disabled.
     *
     * @return false when the explosion is triggered, true otherwise
     */
    public final boolean checkLimit(DynamicMap map, WorldObject participant) {
        int fc = owner.getFrameCount();
        if (Math.abs(participant.getAnimTime() * 10.0 / Layout.getScale()) > delay && owner.status != -3) {
            // Time to play the explosion sequence:
            owner.setFrameIndex(fc - 1);
            map.setObjectPosition(typeIndex, -3);     // disable collisions
            Layout.bufferSprite(owner);
            return false;
        }
        return true;
    }

    /**
     * React to unit Move.
     *
     * @return the result of {@link #checkLimit}
     * @see #checkLimit
     */
    public final boolean allowsMove(DynamicMap map, WorldObject participant, WorldObject resource, Point moved, Point a, Point b) {
        return checkLimit(map, resource);
    }

    /**
     * React to unit Overlap.
     *
     * @return the result of {@link #checkLimit}
     * @see #checkLimit
     */
    public final boolean isCrashable(DynamicMap map, WorldObject participant, WorldObject resource, Point a, Point b, boolean collides, int baseDistance) {
        return checkLimit(map, resource);
    }

    /**
     * Read timeout parameter from the owner's label and pick a random starting frame.
     */
    public final void applyItemArgs() {
        savedState = (byte) owner.status;
        delay = 0;
        try {
            delay = (short) MathUtil.round (Double.parseDouble(owner.label) * 10);
        } catch (NumberFormatException e) {
        }
        owner.setFrameIndex(Math.abs(random.nextInt()) % (owner.getFrameCount() - 1));
    }

    /**
     * The onStep event handler used to recycle objects.
     *
     * @param map the map holding the owner
     */
    public final void onStep(DynamicMap map) {
        if (owner.status != savedState) {
            owner.setFrameIndex(Math.abs(random.nextInt() % (owner.getFrameCount() - 1)));
            map.setObjectPosition(typeIndex, savedState);
            Layout.bufferSprite(owner);
        }
    }
}
