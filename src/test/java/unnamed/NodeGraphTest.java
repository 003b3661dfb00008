/*
 * Builds a four-node route with Fixture.route and checks the NodeGraph read from it. Ribs are
 * grouped under their start node, with the duplicate rib and the self-loop left out. A contact
 * hits a node inside an ellipse. RaceTimer.collectNext walks the ribs to the next fixed nodes. The
 * constructor builds the graph, and JUnit makes a new instance for each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dare.mobile.CarController;

import java.util.Vector;

import org.junit.Test;

/** The node graph as read: ribs, node hits, and the next checkpoints along its routes. */
public class NodeGraphTest {
    // nodes {x, y, radius, fixed}: node 1 is not fixed; rib 0->1 stands twice, 1->1 leads to itself
    private final ResourceDescriptor route;
    private final NodeGraph graph;

    public NodeGraphTest() throws Exception {
        route = Fixture.route(new int[][] { { 0, 0, 40, 1 }, { 100, 0, 40, 0 }, { 200, 0, 40, 1 }, { 100, 100, 40, 1 } },
                new int[][] { { 0, 1 }, { 0, 1 }, { 0, 3 }, { 0, 2 }, { 1, 1 }, { 1, 2 }, { 2, 0 }, { 3, 0 } }, 0, 0);
        graph = route.graph;
    }

    @Test
    public void ribsStandUnderTheirStartNodeOnceAndNeverLeadToItself() {
        // Node 0 lists 0->1 twice, then 0->3 and 0->2; the repeated rib counts once, which gives
        // 3.
        assertEquals(3, graph.getRibs(0).size());
        // Node 1 lists 1->1 and 1->2; the loop is dropped, so its one rib is 1->2.
        assertEquals(1, graph.getRibs(1).size());
        Rib rib = (Rib) graph.getRibs(1).elementAt(0);
        assertSame(graph.getNode(1), rib.start);
        assertSame(graph.getNode(2), rib.end);
    }

    private static WorldObject contactAt(int x, int y) {
        // A minimal object that serves only to carry a position for hitsNode.
        WorldObject o = new WorldObject(new DynamicResource(new Polyline(), 1, 1, 0, 0), false, false, null);
        o.setPosition(x, y);
        return o;
    }

    @Test
    public void aNodeIsHitInsideAnEllipseItsRadiusWideAndHalfItsRadiusHigh() {
        Point node = graph.getNode(1); // (100, 0), radius 40
        // The horizontal half-axis is the full radius: x = 140 is 40 from the centre and hits, and
        // x = 141 misses.
        assertTrue(graph.hitsNode(contactAt(140, 0), node));
        assertFalse(graph.hitsNode(contactAt(141, 0), node));
        // The vertical half-axis is half the radius, 20: y = -20 hits and y = 21 misses.
        assertTrue(graph.hitsNode(contactAt(100, -20), node));
        assertFalse(graph.hitsNode(contactAt(100, 21), node));
        // (124, 16) gives (24/40)^2 + (16/20)^2 = 0.36 + 0.64 = 1, on the edge; y = 17 gives 0.36
        // + 0.7225, which is over 1.
        assertTrue(graph.hitsNode(contactAt(124, 16), node));
        assertFalse(graph.hitsNode(contactAt(124, 17), node));
    }

    @Test
    public void theNextCheckpointsAreTheNextFixedNodesEachOnce() {
        // One car and one lap; the timer is used here only for its walk over the route.
        RaceTimer input = new RaceTimer(route, new CarController[] { new CarController() }, 1, true, null);
        Vector next = new Vector();
        // A null node stands for "before the start", and the only answer is node 0, the route's
        // origin.
        input.collectNext(null, true, next);
        assertEquals(1, next.size());
        assertSame(graph.getNode(0), next.elementAt(0)); // a race starts at originX
        next.removeAllElements();
        // Node 1 is not fixed, so the walk goes through it to node 2. Rib 0->2 reaches node 2
        // again, but node 2 is listed once. Node 3 comes from 0->3.
        input.collectNext(graph.getNode(0), true, next); // 0->1->2, 0->3, 0->2
        assertEquals(2, next.size());
        assertSame(graph.getNode(2), next.elementAt(0));
        assertSame(graph.getNode(3), next.elementAt(1));
        next.removeAllElements();
        // With the flag false, the first node collected is node 1, which the walk with true passed
        // over because node 1 is not fixed.
        input.collectNext(graph.getNode(0), false, next);
        assertSame(graph.getNode(1), next.elementAt(0));
    }
}
