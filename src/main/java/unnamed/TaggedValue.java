/*
 * Pairs a StaticResource with horizontal and vertical flip flags packed into one byte, bit value 1
 * for X and 2 for Y.
 */
package unnamed;

public final class TaggedValue
{
    public StaticResource key;
    private byte flags;

    public TaggedValue(final StaticResource key, final boolean flipX, final boolean flipY) {
        this.key = key;
        this.flags = (byte)((flipX ? 1 : 0) | (flipY ? 2 : 0));
    }

    public final boolean isFlippedX() {
        return (this.flags & 0x1) != 0x0;
    }

    public final boolean isFlippedY() {
        return (this.flags & 0x2) != 0x0;
    }

    /**
     * Equal when the keys are equal and both flags match; the argument must be a TaggedValue, or
     * the cast throws.
     */
    public final boolean equals(final Object o) {
        final TaggedValue taggedValue = (TaggedValue)o;
        return taggedValue.key.equals(this.key) && taggedValue.isFlippedX() == this.isFlippedX() && taggedValue.isFlippedY() == this.isFlippedY();
    }
}
