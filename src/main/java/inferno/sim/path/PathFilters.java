/*
 * Builds predicates over PathChange steps that a path search can use to accept or reject moves.
 * Small wrapper classes lift triangle and edge predicates into PathChange predicates, and each
 * wrapper decides which change types skip the wrapped test. The factory methods return these
 * wrappers, or Predicates' always-true predicate when the given filter is reported as always true.
 * The wrappers base equals and hashCode on what they wrap.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class PathFilters {
	/**
	 * Stateless check, so one shared instance serves every caller.
	 */
	private static class RejectOnewayDoors extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		public static final RejectOnewayDoors INSTANCE = new RejectOnewayDoors();
		
		@Override
		public boolean test(PathChange change) {
			// Rejects only a TRI_ENTER across a door edge whose node has a one-way direction, and
			// only when the triangle entered is that edge's source triangle for that direction.
			// The null check comes before getSrcTri, so doors without a one-way direction never
			// reach it.
			return change.getType() != PathChange.Type.TRI_ENTER ||
					!change.edge.isDoor() ||
					change.edge.data.node.getOnewayDir() == null ||
					change.tri != change.edge.getSrcTri(change.edge.data.node.getOnewayDir());
		}
		
		/**
		 * Need this in order to make the class into a singleton.
		 */
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	public static Predicate<PathChange> rejectInvalidOnewayCrossings() {
		return RejectOnewayDoors.INSTANCE;
	}
	
	/**
	 * Applies a triangle predicate to the triangle named by a change.
	 */
	private static class TriToPathFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		private final Predicate<Tri> triFilter;
		
		public TriToPathFilter(Predicate<Tri> triFilter) {
			this.triFilter = triFilter;
		}
		
		@Override
		public boolean test(PathChange change) {
			// EDGE_ENTER changes pass without a test. Every other type, PATH_BEGIN included, tests
			// change.tri.
			return change.getType() == PathChange.Type.EDGE_ENTER || triFilter.test(change.tri);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof TriToPathFilter && ((TriToPathFilter)obj).triFilter.equals(triFilter);
		}
		
		@Override
		public int hashCode() {
			// The class-specific constant keeps a wrapper's hash apart from other wrapper classes
			// around the same predicate.
			return 0x269238fe ^ triFilter.hashCode();
		}
	}
	
	/**
	 * Lets a path leave triangles that the filter rejects, while still holding entries from
	 * accepted triangles to the filter.
	 */
	private static class EscapeFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		private final Predicate<Tri> triFilter;
		
		public EscapeFilter(Predicate<Tri> triFilter) {
			this.triFilter = triFilter;
		}
		
		@Override
		public boolean test(PathChange change) {
			// Only triangle entries are judged.
			if(change.getType() != PathChange.Type.TRI_ENTER) return true;
			// This is the triangle on the other side of the crossed edge from the one entered.
			Tri escapeTri = change.edge.getAdjTri(change.tri);
			// If no triangle lies across the edge, or that triangle already fails the filter, the
			// entry is allowed even into a rejected triangle.
			if(escapeTri == null || !triFilter.test(escapeTri)) return true;
			return triFilter.test(change.tri);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof EscapeFilter && ((EscapeFilter)obj).triFilter.equals(triFilter);
		}
		
		@Override
		public int hashCode() {
			return 0x12fe234a ^ triFilter.hashCode();
		}		
	}
	
	private static class EdgeToPathFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		private final Predicate<WingedEdge> edgeFilter;
		
		public EdgeToPathFilter(Predicate<WingedEdge> edgeFilter) {
			this.edgeFilter = edgeFilter;
		}
		
		@Override
		public boolean test(PathChange change) {
			// PATH_BEGIN passes without a test. Every other change has its edge tested.
			return change.getType() == PathChange.Type.PATH_BEGIN || edgeFilter.test(change.edge);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof EdgeToPathFilter && ((EdgeToPathFilter)obj).edgeFilter.equals(edgeFilter);
		}
		
		@Override
		public int hashCode() {
			return 0x234f32fe ^ edgeFilter.hashCode();
		}
	}
	
	/**
	 * When escape is true, the filter may be broken to move out of rejected triangles. When it is
	 * false, every non-edge change must pass.
	 */
	public static Predicate<PathChange> filterTriangles(boolean escape, Predicate<Tri> triFilter) {
		if(Predicates.alwaysTrue(triFilter)) return Predicates.alwaysTrue();
		if(escape) return new EscapeFilter(triFilter);
		else return new TriToPathFilter(triFilter);
	}
	
	public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edgeFilter) {
		if(Predicates.alwaysTrue(edgeFilter)) return Predicates.alwaysTrue();
		return new EdgeToPathFilter(edgeFilter);
	}
	
	/**
	 * Accepts only the entry of a triangle across one specific door edge, in one direction.
	 */
	private static class AcceptDoorDir extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		public final WingedEdge doorEdge;
		public final DoorDir acceptDir;
		
		public AcceptDoorDir(WingedEdge doorEdge, DoorDir acceptDir) {
			this.doorEdge = doorEdge;
			this.acceptDir = acceptDir;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof AcceptDoorDir &&
					((AcceptDoorDir)obj).doorEdge == doorEdge &&
					((AcceptDoorDir)obj).acceptDir == acceptDir;
		}
		
		@Override
		public int hashCode() {
			// The edge and direction hashes are summed, so swapping equal hashes between them
			// gives the same result.
			return 0x92349fe ^ (doorEdge.hashCode() + acceptDir.hashCode());
		}
		
		@Override
		public boolean test(PathChange change) {
			// The edge is matched by identity, the same way equals compares it. The type check
			// runs first because getDoorDir requires a TRI_ENTER.
			return change.getType() == PathChange.Type.TRI_ENTER && doorEdge == change.edge &&
					getDoorDir(change) == acceptDir;
		}
	}
	
	public static Predicate<PathChange> acceptDoorDir(WingedEdge edge, DoorDir dir) {
		return new AcceptDoorDir(edge, dir);		
	}
	
	private static class NodeCorrectionFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		public final ANode node;
		public NodeCorrectionFilter(ANode node) {
			this.node = node;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof NodeCorrectionFilter &&
					((NodeCorrectionFilter)obj).node.equals(node);
		}
		
		@Override
		public int hashCode() {
			return 0x34987fad ^ node.hashCode();
		}
		
		@Override
		public boolean test(PathChange change) {
			// Requires a triangle and an edge, an edge whose two nodes differ, and an entered
			// triangle that belongs to the given node by identity.
			return change.tri != null && change.edge != null &&
					change.edge.getNode1() != change.edge.getNode2() &&
					change.tri.node == node;
		}
	}
	
	public static Predicate<PathChange> acceptNodeCorrections(ANode node) {
		return new NodeCorrectionFilter(node);
	}
	
	private static class TriCorrectionFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		public final Tri tri;
		
		public TriCorrectionFilter(Tri tri) {
			this.tri = tri;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof TriCorrectionFilter &&
					((TriCorrectionFilter)obj).tri.equals(tri);
		}
		
		@Override
		public int hashCode() {
			return 0x1fd83f3e ^ tri.hashCode();
		}
		
		@Override
		public boolean test(PathChange change) {
			// Matches the given triangle by identity only.
			return change.tri != null && change.tri == tri;
		}
	}
	
	public static Predicate<PathChange> acceptTriCorrections(Tri tri) {
		return new TriCorrectionFilter(tri);
	}
	
	/**
	 * Precondition: the change is a TRI_ENTER, so both edge and tri are set.
	 */
	private static DoorDir getDoorDir(PathChange change) {
		assert change.getType() == PathChange.Type.TRI_ENTER;
		return change.edge.getDir(change.tri);
	}
	
}
