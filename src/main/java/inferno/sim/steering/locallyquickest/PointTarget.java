/*
 * Treats one point, read through an ITpSource, both as the overall goal and as the local target
 * inside the room that holds it. Room tracking keeps the last seen room between calls. Local paths
 * are built by PathGen toward a point goal. Door-to-point estimates are requested from the KB's
 * path estimates with a filter limited to the point's room. Queue time is zero, and travel time is
 * passed on to the supplied estimate.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

public class PointTarget implements ILocalTarget,IGlobalTarget,Serializable{
	private static final long serialVersionUID=1L;
	/**
	 * Room (node of the triangle under the target point) seen on the previous getHasChangedRooms
	 * call; null before the first call, so that call reports a change.
	 */
	private ANode d_lastRoom;
	
	public final ITpSource targetPoint;
	
	/**
	 * Only the source is stored; the point is fetched again through getTriPoint on every call, so
	 * a source whose point moves is followed.
	 */
	public PointTarget(final ITpSource pt){this.targetPoint=pt;}
	
	@Override
	public int hashCode() {
		// Hash and equals both depend only on targetPoint, so two targets on equal sources collide
		// and compare equal.
		return 0x3ff33efe^targetPoint.hashCode();
	}
	
	@Override
	public boolean equals(final Object obj) {
		return obj==this || ((obj instanceof PointTarget) && ((PointTarget)obj).targetPoint.equals(targetPoint));
	}
	
	
	@Override
	public boolean getHasChangedRooms(final KB kb, final OccAgent agent) {
		final ANode r = targetPoint.getTriPoint().tri.node;
		final boolean bChanged = d_lastRoom != r;
		d_lastRoom = r;
		return bChanged;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(final KB kb,final OccAgent agent,final ANode pathRoom) {
		// This target is local only to the room holding the point; any other room gets an empty
		// list.
		return targetPoint.getTriPoint().tri.node == pathRoom
				? Collections.singleton(this)
				: Collections.EMPTY_LIST;
	}
	@Override
	public boolean isLocalTarget(final ILocalTarget local) {
		// Uses equals, so another PointTarget on an equal source also counts as this local target.
		return equals(local);
	}
	
	@Override
	public Vector3d getNaiveDistanceVec(final KB kb,final OccAgent agent,final ANode room) {
		final TriPoint tp = targetPoint.getTriPoint();
		// Straight-line vector from the agent to the point, independent of the room argument and
		// of walls.
		return Util3D.vector(agent.getPos(), tp.p);
	}
	@Override
	public boolean isReachable(final KB kb, final OccAgent agent, final Predicate<PathChange> pathFilter,
			final IGlobalTarget finalTarget, final Estimate.DoorToGoalValue estimate) {
		final Mesh mesh = kb.getMesh();
		final Occupant occ = agent.getOcc();
		final TriPoint tp = targetPoint.getTriPoint();
		// Reachable exactly when an A* search from the occupant's triangle and location to the
		// point, with the occupant's radius and no distance limit, finds a path.
		return PathGen.getPathAStar(mesh, occ.tri, occ.loc, new PathGen.PointGoal(tp), occ.radius, Double.MAX_VALUE, pathFilter) != null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public LocallyQuickest.LQuickPath getLocalPath(final KB kb, final OccAgent agent, final  Predicate<PathChange> pathFilter,
			final IGlobalTarget finalTarget, final Estimate.DoorToGoalValue estimate) {
		final Mesh mesh = kb.getMesh();
		final Occupant occ = agent.getOcc();
		final TriPoint tp = targetPoint.getTriPoint();
		final Pair<List<TriPoint>, List<inferno.data2.TriEdge>> paths = PathGen.getPath(mesh, occ.tri, occ.loc, new PathGen.PointGoal(tp), occ.radius, Double.MAX_VALUE, pathFilter);
		// No path found gives a null local path.
		if(paths==null) return null;
		final List<TriPoint> waypoints=paths.v1;
		
		// One extra slot for the final seek onto the target point itself.
		final ArrayList seeks = new ArrayList<>(waypoints.size()+1);
		for(int i=0;i<waypoints.size();i++) seeks.add(new WaypointSeek(waypoints.get(i),EdgeFilters.acceptAll()));
		// end the path exactly at the target point
		seeks.add(new WaypointSeek(tp,EdgeFilters.acceptAll()));
		// Waypoint seeks are paired with the edge list from the same path search.
		return new LocallyQuickest.LQuickPath(new Path(seeks),paths.v2);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(final KB kb, final OccAgent agent,
			final LocalDoorTarget doorTarget, final ANode pathRoom) {
		// Triangle filter that accepts only triangles in the target point's room, wrapped by
		// TriFilters.filterDangerous.
		final  Predicate triFilter = TriFilters.filterDangerous(Filters.accept(targetPoint.getTriPoint().tri.node),false);
		return kb.getPathEstimates().doorToPointDistance(kb.getMesh(), doorTarget.door, targetPoint, pathRoom,
				agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(),OccAgent.PathFilterType.DOOR_TO_GOAL));

	}

	@Override
	public double getLocalQueueTimeEstimate(final KB kb, final OccAgent agent, final LocalTimeEstimate timeEstimate,
			final double tFirstChosen, final double distLeft, final Estimate.DoorToGoalValue doorToTarget) {
		// A point has no queue, so waiting adds no time.
		return 0;
	}
	@Override
	public double getLocalTravelTimeEstimate(final KB kb, final OccAgent agent, final LocalTimeEstimate timeEstimate,
			final double dist) {
		return timeEstimate.getTravelTime(kb, agent, dist);
	}
	
	
}
