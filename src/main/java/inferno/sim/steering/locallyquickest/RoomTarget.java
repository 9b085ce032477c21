/*
 * Treats a set of rooms as a global goal that is never local to any single room. Distance from a
 * door is estimated toward an edge goal built from the target rooms' doors that pass the agent's
 * path filter. The goal is cached together with the filter that produced it, and rebuilt when the
 * filter changes. If no door qualifies, a sentinel goal makes the estimate finish at once as "no
 * path".
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.CompletedFuture;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class RoomTarget implements IGlobalTarget,Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Iterated in order when collecting doors, so its order sets the order of goal edges.
	 */
	public final Set<ANode> targetRooms;
	
	/**
	 * Single-entry cache; transient, so after deserialization both are null and the goal is
	 * rebuilt on first use.
	 */
	private transient PathGen.IPathGoal   d_prevGoal;
	private transient Predicate<PathChange> d_prevPathFilter;
	
	@SuppressWarnings("unchecked")
	public RoomTarget(final Collection<? extends ANode> rooms) {
		assert Util.isOrdered(rooms);
		// A Set argument is used as given; any other collection is copied into an identity-based
		// linked set that keeps its order.
		this.targetRooms = rooms instanceof Set<?> ? (Set<ANode>)rooms : new LinkedIdentityHashSet<>(rooms);
	}
	
	@Override
	public boolean equals(final Object obj) {
		return (obj==this) || ((obj instanceof RoomTarget) && ((RoomTarget)obj).targetRooms.equals(targetRooms));
	}
	
	@Override
    public int hashCode() {
		return 0xdf32fee3^targetRooms.hashCode();
	}
	
	@Override
	public boolean getHasChangedRooms(final KB kb, final OccAgent agent) {
		// The room set is fixed, so there is never a change to report.
		return false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(final KB kb, final OccAgent agent, final ANode pathRoom) {
		// Never local to a room, so no local targets and no match in isLocalTarget.
		return Collections.EMPTY_LIST;
	}
	@Override
	public boolean isLocalTarget(final ILocalTarget local) {
		return false;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(final KB kb, final OccAgent agent,
			final LocalDoorTarget doorTarget, final ANode pathRoom) {
		final  Predicate triFilter = TriFilters.filterDangerous(Filters.accept(targetRooms),false);
		final  Predicate<PathChange> pathFilter = agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL);
		final PathGen.IPathGoal goal = getGoal(pathFilter);
		// No qualifying door: returns an already-completed noPath value instead of querying the
		// estimates.
		if(goal instanceof InvalidGoal){
			return new CompletedFuture<Estimate.DoorToGoalValue>(Estimate.DoorToGoalValue.noPath(doorTarget.door,goal));
		}
		return kb.getPathEstimates().doorToGoalDistance(doorTarget.door, goal, pathRoom, pathFilter);
	}
	protected PathGen.IPathGoal getGoal(final Predicate<PathChange> pathFilter) {
		// Rebuilds when nothing is cached or the filter differs from the previous one; switching
		// back and forth between two filters rebuilds every time.
		if(d_prevGoal==null || !theUtil.equal(pathFilter,d_prevPathFilter)){
			d_prevGoal = makeGoal(pathFilter);
			d_prevPathFilter=pathFilter;
		}
		return d_prevGoal;
	}
	/**
	 * Sentinel goal: never valid, all distances zero, never reached and no projection.
	 */
	private static class InvalidGoal implements PathGen.IPathGoal{
		/**
		 * Shared instance; callers detect it with instanceof.
		 */
		public static InvalidGoal INSTANCE = new InvalidGoal();
		
		
		@Override public boolean isValid(final Mesh.SplitEdge[] meshEdges, final double radius) {return false;}

		@Override public double getMinDistance(final Mesh.SplitEdge[] meshEdges, final Point3d pos) {return 0;}

		public double getMinDistance(final WingedEdge edge, final Mesh.SplitEdge[] meshEdges) {return 0;}

		@Override public double getDistance(final Mesh.SplitEdge[] meshEdges, final Object projectHint, final Point3d pos) {return 0;}

		@Override public Object testReached(final PathChange change) {return null;}

		@Override public TriPoint project(final Object projectHint, final Mesh.SplitEdge[] meshEdges, final Point3d pos) {return null;}

		@Override public Pair<Object, TriPoint> project(final Mesh.SplitEdge[] meshEdges, final Point3d pos) {return null;}
		
	}
	protected PathGen.IPathGoal makeGoal(final Predicate<PathChange> pathFilter) {
		// One PathChange is reused for every door test via set(null, door).
		final PathChange change = new PathChange();
		final Set<WingedEdge> doors = new LinkedIdentityHashSet<>();

		for(final ANode room : targetRooms){
			for(final WingedEdge door : room.getDoorEdges()){
				// Exit doors and doors with the same node on both sides are not goal edges.
				if(door.isExit()) continue;
				if(door.getNode1()==door.getNode2()) continue;
				if(pathFilter.test(change.set(null,door))){
					// A door shared by two target rooms is added once, since the identity set
					// drops the second add.
					doors.add(door);
				}
			}
		}
		if(doors.isEmpty()){
			return InvalidGoal.INSTANCE;
		}
		
		return PathGen.newEdgeGoal(doors);
	}
	
}
