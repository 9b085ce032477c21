/*
 * Builds triangle predicates for path searches: singleton tests for stairs and closed terrain, a
 * wrapper that applies a node predicate to a triangle's node, and filterDangerous, which combines
 * a node predicate with the closed-terrain test. The static isElevator, isClosed and isDangerous
 * checks use the same conditions, so RejectClosed passes exactly the triangles for which isClosed
 * is false.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class TriFilters {
	
	private static class RejectStairs extends APredicate<Tri> {
		static final long serialVersionUID = 1L;
		public static RejectStairs INSTANCE = new RejectStairs();
		
		@Override
		public boolean test(Tri tri) {
			// Passes triangles whose node has no stair data.
			return tri.node.stairData == null;
		}
		
		/**
		 * Need this in order to make the class into a singleton.
		 */
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	public static Predicate<Tri> rejectStairs() {
		return RejectStairs.INSTANCE;
	}
	
	private static class RejectClosed extends APredicate<Tri> {
		static final long serialVersionUID = 1L;
		public static RejectClosed INSTANCE = new RejectClosed();
		
		@Override
		public boolean test(Tri tri) {
			// A triangle without terrain is always open. Otherwise its speed modifier must allow
			// movement when called with false.
			return tri.terrain == null || tri.getSpeedModifier().allowsMovement(false);
		}
		
		/**
		 * Need this in order to make the class into a singleton.
		 */
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	public static Predicate<Tri> rejectClosed() {
		return RejectClosed.INSTANCE;
	}
	
	private static class RejectAllDangerous extends APredicate<Tri> {
		static final long serialVersionUID = 1L;
		public static RejectAllDangerous INSTANCE = new RejectAllDangerous();
		
		@Override
		public boolean test(Tri tri) {
			// Rejects both elevator and closed triangles.
			return !TriFilters.isDangerous(tri);
		}
		
		/**
		 * Need this in order to make the class into a singleton.
		 */
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	private static class NodeToTriFilter extends APredicate<Tri> {
		static final long serialVersionUID = 1L;
		private final Predicate<ANode> nodeFilter;
		
		public NodeToTriFilter(Predicate<ANode> nodeFilter) {
			this.nodeFilter = nodeFilter;
		}
		
		@Override
		public boolean test(Tri tri) {
			return nodeFilter.test(tri.node);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof NodeToTriFilter && ((NodeToTriFilter)obj).nodeFilter.equals(nodeFilter);
		}
		
		@Override
		public int hashCode() {
			return 0x62ffe34 ^ nodeFilter.hashCode();
		}
	}
	
	/**
	 * Known constant filters are returned as the constant itself instead of being wrapped.
	 */
	public static Predicate<Tri> filterNodes(Predicate<ANode> nodeFilter) {
		if(Predicates.alwaysTrue(nodeFilter)) return Predicates.alwaysTrue();
		if(Predicates.alwaysFalse(nodeFilter)) return Predicates.alwaysFalse();
		return new NodeToTriFilter(nodeFilter);
	}
	
	/**
	 * Closed triangles are rejected in every branch unless the node filter is always false, in
	 * which case the result is at least as strict.
	 */
	public static Predicate<Tri> filterDangerous(Predicate<ANode> nodeFilter, boolean elevatorsDangerous) {
		if(!elevatorsDangerous) {
			if(Predicates.alwaysTrue(nodeFilter)) return rejectClosed();
			// or(false, rejectElevators) reduces to rejecting elevators, and adding rejectClosed
			// then gives exactly the negation of isDangerous, so the shared singleton is used.
			if(Predicates.alwaysFalse(nodeFilter)) return RejectAllDangerous.INSTANCE;
			/* Only elevator nodes are subject to the node filter. */
			return Predicates.and(filterNodes(Predicates.or(nodeFilter, NodeFilters.rejectElevators())), rejectClosed());
		}
		else {
			if(Predicates.alwaysTrue(nodeFilter)) return rejectClosed();
			// With elevators counted as dangerous, an always-false node filter rejects every
			// triangle.
			if(Predicates.alwaysFalse(nodeFilter)) return Predicates.alwaysFalse();
			// Here the node filter applies to every node, not only to elevator nodes.
			return Predicates.and(filterNodes(nodeFilter), rejectClosed());
		}
	}
	
	public static boolean isDangerous(Tri tri) {
		// Elevators count as dangerous whether or not their terrain allows movement.
		return isElevator(tri) || isClosed(tri);
	}
	
	public static boolean isElevator(Tri tri) {
		return tri.node.getElevatorLevel() != null;
	}
	
	public static boolean isClosed(Tri tri) {
		// A triangle without terrain is never closed.
		return tri.terrain != null && !tri.getSpeedModifier().allowsMovement(false);
	}
	
}
