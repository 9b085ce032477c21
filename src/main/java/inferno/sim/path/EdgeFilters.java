/*
 * Builds edge predicates for path searches; true means an edge may be used. Each reject method
 * hands out a shared stateless filter that returns false for one class of edge: boundaries, doors,
 * one-way doors, elevator doors, exits, closed doors, permanently closed doors, or dangerous
 * doors. The filter methods join such a reject filter with a caller filter through Predicates.or.
 * This lets the caller's filter rule on the edges the reject filter turns down. Node-based caller
 * filters are first adapted so they test the node stored on each edge's data.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.ITimeEstimate;
import inferno.data2.WingedEdge;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class EdgeFilters extends Filters {
    public static Predicate<WingedEdge> rejectAllBoundaries() {
        return RejectAllBoundaries.INSTANCE;
    }

    public static Predicate<WingedEdge> filterDoors(Predicate<ANode> filter) {
        // The node filter is applied to the door's node rather than the edge itself.
        return Predicates.or(rejectAllDoors(), toEdgeFilter(filter));
    }

    public static Predicate<WingedEdge> rejectAllDoors() {
        return RejectAllDoors.INSTANCE;
    }

    public static Predicate<WingedEdge> filterOnewayDoors(Predicate<WingedEdge> filter) {
        return Predicates.or(rejectAllOnewayDoors(), filter);
    }

    public static Predicate<WingedEdge> rejectAllOnewayDoors() {
        return RejectAllOnewayDoors.INSTANCE;
    }

    public static Predicate<WingedEdge> filterElevatorDoors(Predicate<WingedEdge> filter) {
        return Predicates.or(rejectAllElevatorDoors(), filter);
    }

    public static Predicate<WingedEdge> rejectAllElevatorDoors() {
        return RejectAllElevatorDoors.INSTANCE;
    }

    /**
     * With honorOnewayDoors false, only elevator doors count as dangerous and one-way doors pass
     * like ordinary edges. With it true, both kinds are refused unless the caller filter accepts
     * them.
     */
    public static Predicate<WingedEdge> filterDangerous(Predicate<WingedEdge> filter, boolean honorOnewayDoors) {
        if (!honorOnewayDoors) {
            return filterElevatorDoors(filter);
        }

        return Predicates.or(rejectAllDangerous(true), filter);
    }

    /**
     * Returns a new object on every call; two such filters compare equal when they hold the very
     * same room object.
     */
    public static Predicate<WingedEdge> acceptRoomEdges(ANode room) {
        return new AcceptRoomEdges(room);
    }

    public static Predicate<WingedEdge> rejectAllDangerous(boolean honorOnewayDoors) {
        if (!honorOnewayDoors) {
            return rejectAllElevatorDoors();
        }

        return RejectAllDangerous.INSTANCE;
    }

    /**
     * The same test backs RejectAllDangerous, so changing it changes every dangerous-edge filter.
     */
    public static boolean isDangerous(WingedEdge e) {
        return e.isOnewayDoor() || e.isElevatorDoor();
    }

    public static Predicate<WingedEdge> rejectPermanentlyClosedDoors() {
        return RejectPermanentlyClosedDoors.INSTANCE;
    }

    public static Predicate<WingedEdge> filterPermanentlyClosedDoors(Predicate<ANode> filter) {
        return Predicates.or(rejectPermanentlyClosedDoors(), toEdgeFilter(filter));
    }

    public static Predicate<WingedEdge> filterClosedDoors(Predicate<ANode> filter) {
        return Predicates.or(rejectAllClosedDoors(), toEdgeFilter(filter));
    }

    public static Predicate<WingedEdge> rejectAllClosedDoors() {
        return RejectAllClosedDoors.INSTANCE;
    }

    public static Predicate<WingedEdge> filterExits(Predicate<ANode> filter) {
        return Predicates.or(rejectAllExits(), toEdgeFilter(filter));
    }

    public static Predicate<WingedEdge> rejectAllExits() {
        return RejectAllExits.INSTANCE;
    }

    private static final Predicate<WingedEdge> toEdgeFilter(Predicate<ANode> nodeFilter) {
        // Constant node filters are mapped to the matching constant edge predicates instead of a
        // wrapper, so no per-edge node lookup is done for them.
        if (Predicates.alwaysTrue(nodeFilter)) {
            return Predicates.alwaysTrue();
        } else if (Predicates.alwaysFalse(nodeFilter)) {
            return Predicates.alwaysFalse();
        }

        return new NodeToEdgeFilter(nodeFilter);
    }

    // -----------------------------------------------------
    // private filter classes
    // -----------------------------------------------------

    private static class RejectAllElevatorDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;

        private static final RejectAllElevatorDoors INSTANCE = new RejectAllElevatorDoors();

        @Override
        public boolean test(WingedEdge edge) {
            return !edge.isElevatorDoor();
        }

        /**
         * Deserialization would otherwise create a second instance; returning INSTANCE keeps one
         * shared object per filter class.
         */
        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class RejectAllDangerous extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static final RejectAllDangerous INSTANCE = new RejectAllDangerous();

        @Override
        public boolean test(WingedEdge edge) {
            return !EdgeFilters.isDangerous(edge);
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class RejectPermanentlyClosedDoors extends APredicate<WingedEdge> {
        public static final RejectPermanentlyClosedDoors INSTANCE = new RejectPermanentlyClosedDoors();
        static final long serialVersionUID = 1L;

        @Override
        public boolean test(WingedEdge edge) {
            // Only door edges are examined; a door counts as permanently closed when its next open
            // time estimate is the FOREVER constant, compared by ==.
            return !(edge.isDoor() && edge.data.node.getNextOpenTimeEst() == ITimeEstimate.FOREVER);
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class AcceptRoomEdges extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private final ANode d_room;

        public AcceptRoomEdges(ANode room) {
            this.d_room = room;
        }

        @Override
        public boolean test(WingedEdge edge) {
            // Accepts an edge touching the room on either side, so edges both into and out of the
            // room pass.
            return edge.getNode1() == d_room || edge.getNode2() == d_room;
        }

        @Override
        public int hashCode() {
            // Mixes a fixed constant with the room's hash; since equals requires the identical
            // room, equal filters always hash alike.
            return 0x1623f3fe ^ d_room.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this ||
                   (obj instanceof AcceptRoomEdges && ((AcceptRoomEdges) obj).d_room == d_room);
        }
    }

    private static class RejectAllBoundaries extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllBoundaries INSTANCE = new RejectAllBoundaries();

        @Override
        public boolean test(WingedEdge edge) {
            return !edge.isBoundary();
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class RejectAllDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllDoors INSTANCE = new RejectAllDoors();

        @Override
        public boolean test(WingedEdge edge) {
            return !edge.isDoor();
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class RejectAllOnewayDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllOnewayDoors INSTANCE = new RejectAllOnewayDoors();

        @Override
        public boolean test(WingedEdge edge) {
            return !edge.isOnewayDoor();
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class RejectAllExits extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllExits INSTANCE = new RejectAllExits();

        @Override
        public boolean test(WingedEdge edge) {
            return !edge.isExit();
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class RejectAllClosedDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllClosedDoors INSTANCE = new RejectAllClosedDoors();

        @Override
        public boolean test(WingedEdge edge) {
            // Looks at the door's current closed state, unlike the permanently-closed filter,
            // which looks at its future open-time estimate.
            return !(edge.isDoor() && edge.data.node.isClosed());
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class NodeToEdgeFilter extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private final Predicate<ANode> nodeFilter;

        public NodeToEdgeFilter(Predicate<ANode> nodeFilter) {
            this.nodeFilter = nodeFilter;
        }

        @Override
        public boolean test(WingedEdge edge) {
            // The node filter is applied to every edge it is given, door or not, by way of
            // edge.data.node.
            return nodeFilter.test(edge.data.node);
        }

        @Override
        public int hashCode() {
            // Built from the wrapped filter's hash, matching equals, which delegates to the
            // wrapped filter's equals.
            return 0x32948fde ^ nodeFilter.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this ||
                   (obj instanceof NodeToEdgeFilter &&
                    ((NodeToEdgeFilter) obj).nodeFilter.equals(nodeFilter));
        }
    }
}
