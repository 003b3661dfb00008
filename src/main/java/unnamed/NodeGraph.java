/*
 * Loads a node graph from a binary stream and keeps, for each node, the ribs that start at it. The
 * stream holds a short node count, then per node x, y and radius as shorts and a fixed flag, then
 * a short rib count with pairs of node indices, then the origin. nodes and ribsByNode are
 * parallel, so entry i of ribsByNode lists the ribs starting at node i. Nodes are Node instances,
 * and the static helpers and the group and weight accessors cast to Node.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Stores the node graph
 */
public final class NodeGraph {
   
    private Vector nodes = new Vector();
    private Vector ribsByNode = new Vector( );

    public int originX;
    public int originY;

    public NodeGraph() {}

    
	public NodeGraph(DataInputStream in, ProgressListener listener )
		throws IOException {
		if ( listener != null ) {
			listener.setMessage(
				listener.localize( "loading.nodes", "Node graph" ) );
			listener.setProgress( 0 );
		}

		short nodeCount = in.readShort( );
		nodes = new Vector(nodeCount);
		
		for ( int i = 0; i < nodeCount; ++i ) {
			
			short x = in.readShort( );
			short y = in.readShort( );
			short r = in.readShort( );
			boolean fixed = in.readBoolean();
			Node node = new Node( x, y, r );
			node.fixed = fixed;
			nodes.addElement(node);
			
			// An empty rib list per node keeps ribsByNode indices aligned with node indices before
			// any rib is read.
			Vector ribs = new Vector( );
			ribsByNode.addElement(ribs);

		}
		int ribCount = in.readShort();
		for ( int i = 0; i < ribCount; i++ )
		{
			short startIndex = in.readShort();
			short endIndex = in.readShort();
			// Rib indices must refer to nodes already read; each rib is stored under its start
			// node only.
			addRib(startIndex, endIndex);
		}
        
		originX = in.readShort( );
		originY = in.readShort( );

		if ( listener != null ) {
			listener.setProgress( 100 );
		}
	}
    
	public final int nodeCount() {
		return nodes.size();
	}

	public final Point getNode( int i ) {
		return ( ( Point ) nodes.elementAt( i ) );
	}

	public final Vector getRibs( int i ) {
		return ( Vector ) ribsByNode.elementAt( i );
	}

	public static boolean isFixed( Point node ) {
		return ( ( Node ) node ).fixed;
	}

	public static int getRadius( Point node ) {
		return ( ( Node ) node ).radius;
	}
        
	private void addRib( int i0, int i1 ) {
		// Self-loops are skipped, and a rib with the same start and end as one already listed is
		// not added again.
		if ( i0 != i1 ) {
			final Node n0 = ( Node ) nodes.elementAt( i0 );
			final Node n1 = ( Node ) nodes.elementAt( i1 );
			final Rib rib = new Rib() {
                                
					{
						// The ends are the node objects themselves, so translating a rib moves its
						// nodes and every rib sharing them.
						this.start = ( Point ) n0;
						this.end = ( Point ) n1;
						if ( start != null && end != null ) refresh();
					}

					public final void setEnds( Point p1, Point p2 ) {
						this.start = p1;
						this.end = p2;
						refresh();
					}

					public final boolean isInBounds(
						int p1x, int p1y ) {
						int minx = Math.min( start.x, end.x );
						int miny = Math.min( start.y, end.y );
						int maxx = Math.max( start.x, end.x );
						int maxy = Math.max( start.y, end.y );
						if ( p1x >= minx && p1x <= maxx
								&& p1y >= miny && p1y <= maxy )
							return true;
						else return false;
					}

					public final void onMove(
						int dx, int dy, boolean constrainRotation ) {
						if ( this.start != null ) {
							this.start.translate( dx, dy );
						}
						if ( this.end != null ) {
							this.end.translate( dx, dy );
						}
						if ( constrainRotation ) refresh();
					}

					public String toString() {
						return "Rib P1 = " + start + " P2=" + end;
					}

					// Signed distance of a point from the rib's line
					public final double distance( double p1x, double p1y ) {
						// This is the line distance after doubling every y coordinate: with a =
						// start.y - end.y and b = end.x - start.x, the numerator becomes 2(a*px +
						// b*py + c) and the denominator sqrt(b² + 4a²). Example: start (0,0), end
						// (10,0), point (5,3) gives 60/10 = 6.
						return ( 2*(( start.y - end.y ) * p1x
						+ ( end.x - start.x ) * p1y
						+ ( start.x * end.y - end.x * start.y ))/
						Math.sqrt(( end.x - start.x ) *
						( end.x - start.x ) +
						( end.y - start.y ) *
						( end.y - start.y )*4));
					}

					public boolean equals(Object obj)
					{
						Rib rib=(Rib)obj;
						if (rib.start.equals(this.start) && rib.end.equals(this.end))
							return true;
						return false;
					}

					public void refresh() {
					}
				};

			Vector ribs = ( Vector ) ribsByNode.elementAt( i0 );

			if ( !ribs.contains( rib ) ) {
				ribs.addElement( rib );
			}
		}
	}

	public final int indexOfNode( Point n ) {
		return ( nodes.indexOf( n ) );
	}
        
	public final boolean hitsNode( WorldObject hitter, Point ntarget ) {
		int x = hitter.getRight();
		int y = hitter.getBottom( );

		int r = getRadius( ntarget );

		int dx = x - ntarget.x;  //offset x
		// Tests the hitter's bottom-right corner against an ellipse r wide and r/2 high around the
		// node. Example r = 10, dx = 6: half height is sqrt(64)/2 = 4, so y must be within 4 of
		// the node.
		if ( x >= ntarget.x - r && x <= ntarget.x + r &&
			 ( dx * dx <= r * r ) ) {
			double dy = Math.sqrt( r * r - dx * dx ) / 2;
			if ( y >= ntarget.y - dy && y <= ntarget.y + dy ) return true;
		}

		return false;
	}
        
	public final int getGroup( int i ) {
		Node n = ( Node ) getNode( i );

		return n.group;
	}

	public final int getWeight( int i ) {
		Node n = ( Node ) getNode( i );
		return n.weight;
	}

	public final void setWeight( int i, int weight ) {
		Node n = ( Node ) getNode( i );
		n.weight = weight;
	}

	public final void setGroup( int i, int group ) {
		Node n = ( Node ) getNode( i );
		n.group = group;
	}

	public final void selectNode( int i, boolean selected ) {
		getNode( i );
	}
}
