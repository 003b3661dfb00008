package unnamed;

/**
 * An edge of the node graph, from start to end.
 */
public abstract class Rib {
    public Point start;
    public Point end;

    public abstract void refresh();
}
