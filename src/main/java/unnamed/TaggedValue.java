package unnamed;

public final class TaggedValue
{
    public StaticResource key;
    private byte flags;

    public TaggedValue(final StaticResource key, final boolean b, final boolean b2) {
        this.key = key;
        this.flags = (byte)((b ? 1 : 0) | (b2 ? 2 : 0));
    }

    public final boolean isFirstFlag() {
        return (this.flags & 0x1) != 0x0;
    }

    public final boolean isSecondFlag() {
        return (this.flags & 0x2) != 0x0;
    }

    public final boolean equals(final Object o) {
        final TaggedValue taggedValue = (TaggedValue)o;
        return taggedValue.key.equals(this.key) && taggedValue.isFirstFlag() == this.isFirstFlag() && taggedValue.isSecondFlag() == this.isSecondFlag();
    }
}
