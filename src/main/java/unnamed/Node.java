/*
 * Graph node: a point with a short radius, fixed flag, weight and group.
 */
package unnamed;

public final class Node extends Point {
   public short radius;
   public boolean fixed;
   public int weight;
   public int group;

   public Node( int x, int y, int r ) {
      super( x, y );
      radius = ( short ) r;
   }

}
