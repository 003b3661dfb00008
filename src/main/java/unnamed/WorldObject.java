/*
 * An object placed on the track, holding a world position, its DynamicResource type, an optional
 * controller, an angle that also selects the animation frame, and flag bits for mirroring,
 * flipping and a special state. It is built either directly from a type or from a serialized
 * record read in a fixed field order. Positions convert between logic and world coordinates
 * through the Layout offset and scale, and the controller is kept in step when one exists.
 * Movement, collision and logic-position queries go to the controller when present and fall back
 * to defaults when it is null.
 */
package unnamed;

import dare.mobile.CarController;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class WorldObject
{
    /**
     * The value -3 stops the controller-less animation in update.
     */
    public byte status = 0;
    public short worldX;
    public short worldY;
    public DynamicResource type;
    /**
     * May be null, so every method that uses it checks first.
     */
    public Controller behavior;
    /**
     * Index into the Subject registry; the controller is registered there as a listener.
     */
    private byte subjectIndex;

    /**
     * Frame shown = round(angle * frameCount / 360), wrapping to 0 at the top.
     */
    public short angle; // in degrees, 0..359
    private byte flags; // bit 0: mirrored, bit 1: flipped, bit 2: special

    public String label = "";
    /**
     * All bits set, so hasSlot is true for indices 0 to 7 until a record supplies a mask.
     */
    private byte slotMask = -1;

    static
    {
        new Random(System.currentTimeMillis() * System.currentTimeMillis());
    }

    public WorldObject(DynamicResource dynamicType, boolean mirror, boolean angleBased, DynamicMap map)
    {
        this.type = dynamicType;
        behavior = dynamicType.createController(this, map, 0);
        subjectIndex = 0;
        // The angleBased argument sets bit 1, which isFlipped reads.
        flags = (byte)((mirror ? 0x01 : 0x00) | (angleBased ? 0x02 : 0x00));
        label = dynamicType.tag;
        refresh();
    }

    public WorldObject(DataInputStream input, DynamicMap map, int id, boolean initBehavior) throws IOException
    {
        short typeId = input.readShort();
        DynamicResource dynamicType = DynamicResource.getById(typeId);
        // Runs before behavior is assigned, so no controller is told about this position.
        setPosition(input.readInt(), input.readInt());
        status = input.readByte();
        byte flags = input.readByte();
        // Bits 5 to 7 of the stored byte become flag bits 0 to 2, and the low four bits give the
        // subject index; e.g. 0x62 gives flags 3 (mirrored and flipped) and subject 2.
        this.flags = (byte)(flags >>> 5);
        int subjectIndex = flags & 0x0F;
        input.readInt();

        // The rest of the record is still consumed so the stream stays aligned for the next object
        // before the error is raised.
        if (dynamicType == null)
        {
            input.readUTF();
            input.readUTF();
            input.readShort();
            input.readShort();
            throw new IOException("Invalid dynamic type id: " + typeId);
        }

        this.type = dynamicType;

        // When false, the object stays without a controller and uses the default answers below.
        if (initBehavior)
            behavior = dynamicType.createController(this, map, id);
        else
            behavior = null;

        this.subjectIndex = (byte)subjectIndex;

        if (behavior != null)
            getSubject().addListener(behavior);

        input.readUTF();
        label = input.readUTF();

        if (label.equals(""))
            label = dynamicType.tag;

        // Only the low eight bits of the stored short are kept.
        slotMask = (byte) input.readShort();
        refresh();
        setAngle(input.readShort());
    }

    /**
     * Moves the subject listener from the old controller to the new one, and passes direction only
     * when the new controller is a CarController.
     */
    public final void changeType(DynamicResource dynamicType, DynamicMap map, int id, int direction, int direction1)
    {
        if (behavior != null)
            getSubject().removeListener(behavior);

        behavior = dynamicType.createController(this, map, id);

        if (behavior instanceof CarController)
            ((CarController)behavior).direction = direction;

        if (behavior != null)
            getSubject().addListener(behavior);

        type = dynamicType;

        if (label.equals(""))
            label = type.tag;

        refresh();
        setAngle(angle);
    }

    public final int getScreenX()
    {
        // Reverses setPosition; e.g. offset 10, scale 2 and worldX 50 give 20.
        return MathUtil.round((worldX - Layout.getOffsetX()) / Layout.getScale().doubleValue());
    }

    public final int getScreenY()
    {
        return MathUtil.round((worldY - Layout.getOffsetY()) / Layout.getScale().doubleValue());
    }

    public final void setPosition(double x, double y)
    {
        // World = offset + round(logic * scale), stored as a short, so results past its range
        // wrap.
        worldX = (short)(Layout.getOffsetX() + MathUtil.round(x * Layout.getScale().floatValue()));
        worldY = (short)(Layout.getOffsetY() + MathUtil.round(y * Layout.getScale().floatValue()));

        if (behavior != null)
            behavior.setPosition(x, y);
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY)
    {
        type.draw(graphics, worldX - offsetX, worldY - offsetY, getFrameIndex(), isMirrored(), isFlipped());
    }

    public final int getOriginX()
    {
        return type.width;
    }

    public final int getOriginY()
    {
        return type.height;
    }

    public final void setStatus(int newStatus)
    {
        status = (byte) newStatus;
    }

    public final void update(Track track)
    {
        // Group 0 spins by subtype * 15 degrees per call, wrapped to 0..359; e.g. angle 350 with
        // subtype 2 becomes 20.
        if (type.groupId == 0)
        {
            angle = (short)((angle + type.subtype * 15) % 360);
            return;
        }

        if (type.getControllerId() == 2)
        {
            if (behavior != null)
            {
                behavior.accepts(this, track);
            }
            else if (status != -3)
            {
                // No wrap here; once the last frame is reached, setFrameIndex(0) sends the angle
                // back to 0.
                setAngle(angle + type.subtype);

                if (getFrameIndex() == getFrameCount() - 1)
                    setFrameIndex(0);
            }
        }
    }

    public final void refresh()
    {
        if (behavior != null)
            behavior.applyItemArgs();
    }

    public final int getFrameIndex()
    {
        int frameIndex;

        // E.g. with 8 frames, angle 90 gives frame 2, while 350 rounds to 8 and becomes 0.
        if ((frameIndex = MathUtil.round(angle * getFrameCount() / 360.0)) >= getFrameCount())
            frameIndex = 0;

        return frameIndex;
    }

    public final Polyline getSprite()
    {
        // Group 1 picks a shape per animation frame; other groups use one shape for all frames.
        if (type.groupId == 1)
            return type.getSecondaryVariant(getFrameIndex(), isMirrored(), isFlipped());
        else
            return type.getSecondaryArea(isMirrored(), isFlipped());
    }

    public final Polyline getAltSprite()
    {
        if (type.groupId == 1)
            return type.getPrimaryVariant(getFrameIndex(), isMirrored(), isFlipped());
        else
            return type.getPrimaryArea(isMirrored(), isFlipped());
    }

    public final void setAngle(int newAngle)
    {
        angle = (short) newAngle;
    }

    public final void onEvent(Track track)
    {
        if (behavior != null)
            behavior.accepts(this, track);
    }

    public final void setFrameIndex(int index)
    {
        // Inverse of getFrameIndex; e.g. frame 3 of 8 gives 135 degrees.
        angle = (short)(360 * index / getFrameCount());
    }

    public final int getFrameCount()
    {
        return type.variantCount;
    }

    public final Subject getSubject()
    {
        return Subject.getSubject(subjectIndex);
    }

    public final boolean hitTest(int dx, int dy)
    {
        // Frames sit side by side in the image with stride type.width, so the tested pixel is
        // column frame * width + dx.
        return CachedImage.isSolidAt(type.getImage().getImage(), getFrameIndex() * getOriginX() + dx, dy, isMirrored(), isFlipped());
    }

    public final boolean canMove(DynamicMap map, WorldObject target, Point movement, Point pos, Point trackPos)
    {
        if (behavior != null)
            return behavior.allowsMove(map, this, target, movement, pos, trackPos);
        else
            return true;
    }

    public final boolean canMoveSweep(DynamicMap map, WorldObject target, Point pos, Point targetPos, boolean invert, int altMode)
    {
        if (behavior != null)
            return behavior.isCrashable(map, this, target, pos, targetPos, invert, altMode);
        else
            return true;
    }

    public final int getRight()
    {
        return getSpriteWidth() + getScreenX();
    }

    public final int getBottom()
    {
        return getSpriteHeight() + getScreenY();
    }

    public final int getScreenRight()
    {
        // World-space right edge: the sprite width is scaled up before it is added to worldX.
        return worldX + MathUtil.round(getSpriteWidth() * Layout.getScale().doubleValue());
    }

    public final int getScreenBottom()
    {
        return worldY + MathUtil.round(getSpriteHeight() * Layout.getScale().doubleValue());
    }

    public final int getSpriteWidth()
    {
        return type.getOriginX(isMirrored());
    }

    public final int getSpriteHeight()
    {
        return type.getOriginY(isFlipped());
    }

    public final int getLogicX()
    {
        if (behavior != null)
            return behavior.getLogicX();
        else
            return worldX;
    }

    public final int getLogicY()
    {
        if (behavior != null)
            return behavior.getLogicY();
        else
            return worldY;
    }

    public final double getAnimTime()
    {
        // Returns the controller's mass, or 0.0 when there is no controller.
        if (behavior != null)
            return behavior.getMass();
        else
            return 0.0;
    }

    public final boolean isSpecial()
    {
        // Needs both a repeatable type and flag bit 2.
        if (type.repeatable && (flags & 0x04) != 0)
            return true;
        else
            return false;
    }

    public final void reload()
    {
        // Calls getImage only to force the image to load; the result is discarded.
        type.getImage().getImage();
    }

    private boolean isMirrored()
    {
        if ((flags & 0x01) != 0)
            return true;
        else
            return false;
    }

    private boolean isFlipped()
    {
        if ((flags & 0x02) != 0)
            return true;
        else
            return false;
    }

    public final boolean hasSlot(int index)
    {
        if ((slotMask & (1 << index)) != 0)
            return true;
        else
            return false;
    }

    private void setScreenPos(int screenX, int screenY)
    {
        // The controller gets logic coordinates, while the given values are stored directly as the
        // world position.
        double x = (screenX - Layout.getOffsetX()) / Layout.getScale().doubleValue();
        double y = (screenY - Layout.getOffsetY()) / Layout.getScale().doubleValue();

        if (behavior != null)
            behavior.setPosition(x, y);

        worldX = (short)screenX;
        worldY = (short)screenY;
    }

    public final void placeAt(int x, int y)
    {
        // Subtracts the type's origin for the current mirror and flip state, so the stored
        // position sits that far up and left of the given point.
        setScreenPos(x - type.getOriginX(isMirrored()), y - type.getOriginY(isFlipped()));
    }
}
