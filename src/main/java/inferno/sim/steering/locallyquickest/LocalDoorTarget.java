/*
 * Targets one door edge in the agent's current room. Both reachability and the local path run a
 * detailed A* search from the occupant's tri and location to the door edge, and give up on a door
 * that is closed with no future open time. A successful search yields waypoints and crossed tri
 * edges. If the door is not itself in the global target, the first edge of the door-to-goal path
 * is appended, and the result is a partial path that ends in a door seek and hands over to that
 * precomputed path. Otherwise the result is a full path ending in an exit seek. Time estimates
 * delegate to a LocalTimeEstimate.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * A local door (in the same room as the agent)
 * 
 */
public class LocalDoorTarget implements ILocalTarget, Serializable {

    private static final long serialVersionUID = 1L;
    
    public final WingedEdge door;

    public LocalDoorTarget(WingedEdge door) {
        this.door = door;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares doors by reference, so two targets are equal only for the same edge object.
        return obj == this || (obj instanceof LocalDoorTarget)
                && ((LocalDoorTarget) obj).door == door;
    }

    @Override
    public int hashCode() {
        return 0x9243A834 ^ door.hashCode();
    }

    @Override
    public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode location) {
        // Samples the distance field from this location to the door at the agent's current
        // position.
        return kb.getPathEstimates().getDistanceField(kb, location, door)
                .getValue(agent.getLoc());
    }

    @Override
    public boolean isReachable(KB kb, OccAgent agent,
            Predicate<PathChange> pathChangeFilter, IGlobalTarget globalTarget,
            Estimate.DoorToGoalValue doorToGoal) {
        // A null result for a door that never reopens fails the instanceof test just like an
        // AStarFailure, so both give false.
        PathGen.IAStarResult result = getPathAStar(kb, agent, pathChangeFilter,
                new PathGen.EdgeGoal(door));
        return (result instanceof PathGen.AStarSuccess);
    }

    @Override
    public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent,
            Predicate<PathChange> pathChangeFilter, IGlobalTarget globalTarget,
            Estimate.DoorToGoalValue doorToGoal) {
        PathGen.EdgeGoal goal = new PathGen.EdgeGoal(door);

        PathGen.IAStarResult result
                = getPathAStar(kb, agent, pathChangeFilter, goal);

        if (result == null || result instanceof PathGen.AStarFailure)
            return null;

        Occupant occ = agent.getOcc();
        Mesh mesh = kb.getMesh();

        // Per the casts below, v1 holds the waypoints and v2 holds the crossed tri edges.
        Pair paths = PathGen
                .getPath(mesh, occ.tri, occ.loc, goal,
                        occ.radius, (PathGen.AStarSuccess) result);
        if (paths == null)
            return null;

        // The edges are copied so that appending the extra edge leaves the Pair's collection
        // alone; the waypoint list, in contrast, is extended in place.
        ArrayList<TriEdge> pathTriEdges = new ArrayList<>((Collection<TriEdge>) paths.v2);

        List<TriPoint> waypoints = (List<TriPoint>) paths.v1;

        // Decides whether the path ends at this door as an exit or continues through it toward the
        // global goal.
        boolean isGlobalTarget = globalTarget.isLocalTarget(this);

        if (!isGlobalTarget) {
            /* Ensure path ends in a goal edge. */
            TriEdge extraEdge = doorToGoal.getFirstEdge(door);
            assert extraEdge != null;
            if (extraEdge == null) {
                return null;
            } else {
                pathTriEdges.add(extraEdge);
                // Adds a waypoint at the midpoint of the appended edge's base, located in that
                // edge's tri.
                waypoints.add(new TriPoint(extraEdge.tri,
                        extraEdge.edge.base.midpoint()));
            }
        }

        /* Collect the door nodes that the path goes through. */
        ArrayList<ANode> pathNodes = new ArrayList<>(2);
        // Only door edges add nodes; the resulting filter is handed to every seek on the path.
        for (TriEdge e : pathTriEdges) {
            if (e.edge.isDoor())
                pathNodes.add(e.edge.data.node);
        }
        pathNodes.trimToSize();
        Predicate<WingedEdge> pathLocalFilter = EdgeFilters
                .filterDoors(Filters.accept(pathNodes));

        Path path;
        if (isGlobalTarget) {
            path = createPathToExit(mesh, waypoints, door, occ.radius,
                    pathLocalFilter);
        } else {
            // The tri shared by the last two edges, the last being the appended door-to-goal edge,
            // is used as the entry tri for the door seek.
            TriEdge secondLast = pathTriEdges.get(pathTriEdges.size() - 2);
            TriEdge last = pathTriEdges.get(pathTriEdges.size() - 1);

            Tri leadsInto = Mesh.getSharedTri(secondLast.edge, last.edge);
            path = createPathToInternalDoor(agent, mesh, waypoints, door,
                    leadsInto, pathLocalFilter, doorToGoal);
        }

        // Trimmed because the list is kept inside the returned path.
        pathTriEdges.trimToSize();
        return new LocallyQuickest.LQuickPath(path, pathTriEdges);
    }

    private PathGen.IAStarResult getPathAStar(KB kb, OccAgent agent,
            Predicate<PathChange> pathChangeFilter, PathGen.IPathGoal goal) {

        Occupant occ = agent.getOcc();
        Mesh mesh = kb.getMesh();

        /* If the door has a forever-closed status, don't return any paths. */
        if (door.data.node.isClosed()
                && Double.isInfinite(door.data.node.getNextOpenTime(kb))) {
            return null;
        }

        // Uses Double.MAX_VALUE as the limit, so the search is bounded only by the mesh and the
        // path-change filter.
        return PathGen.getPathAStarDetailed(mesh, occ.tri, occ.loc,
                goal, occ.radius, Double.MAX_VALUE,
                pathChangeFilter);
    }

    private static Path createPathToExit(Mesh mesh,
            List<TriPoint> waypoints, WingedEdge exit, double radius,
            Predicate<WingedEdge> filter) {
        assert exit.isExit();

        /* Need to be able to skip final waypoint, which has special treatment.
         * A lone waypoint is duplicated, which may add a redundant waypoint
         * seek in the same tri. */
        if (waypoints.size() == 1) {
            waypoints.add(waypoints.get(0));
        }

        ArrayList seeks = new ArrayList<>(waypoints.size());

        // Every waypoint but the last becomes a WaypointSeek, and the last feeds the ExitSeek;
        // e.g. three waypoints give two waypoint seeks and one exit seek.
        for (int i = 0, len = waypoints.size() - 1; i < len; ++i) {
            seeks.add(new WaypointSeek(waypoints.get(i), filter));
        }

        seeks.add(new ExitSeek(mesh, exit, waypoints.get(waypoints.size() - 1),
                radius, filter));
        return new Path(seeks);
    }

    private static Path createPathToInternalDoor(OccAgent agent,
            Mesh mesh, List<TriPoint> waypoints, WingedEdge internalDoor,
            Tri entryTri, Predicate<WingedEdge> filter,
            Estimate.DoorToGoalValue doorToGoal) {

        // Works on a copy so that removing the last point does not alter the caller's list.
        waypoints = new ArrayList<>(waypoints);

        // The removed point is the midpoint added on the door-to-goal edge; it only selects the
        // point on the door nearest to it.
        TriPoint lengthFollowPt = waypoints.remove(waypoints.size() - 1);

        // Same duplication as in createPathToExit, so that a final waypoint remains for the door
        // seek.
        if (waypoints.size() == 1) {
            waypoints.add(waypoints.get(0));
        }

        ArrayList seeks = new ArrayList<>(waypoints.size());

        for (int i = 0, len = waypoints.size() - 1; i < len; ++i) {
            seeks.add(new WaypointSeek(waypoints.get(i), filter));
        }

        TriPoint lastWaypoint = waypoints.get(waypoints.size() - 1);

        double radius = agent.getOcc().radius;
        // Asks the mesh for a door segment around the point on the door's base nearest the removed
        // point, using the agent radius; a null result falls back to a plain waypoint seek.
        Point3d[] doorSeg = mesh.getEdgeSegment(internalDoor, Inter3D
                .nearestPointOnLineSeg(internalDoor.base.n1.p,
                        internalDoor.base.n2.p, lengthFollowPt.p), radius);

        if (doorSeg != null) {
            // Keeps the last waypoint's position but places it in the tri entered after the door.
            TriPoint endPt = new TriPoint(entryTri, lastWaypoint.p);

            seeks.add(new DoorSeek(internalDoor, doorSeg, endPt, filter));

        } else {
            /* No need to do anything fancy, might as well just use a waypoint
             * seek. */
            seeks.add(new WaypointSeek(lastWaypoint, filter));
        }
        // The partial path continues with the door-to-goal path and carries its distance.
        return new PartialPath(seeks, doorToGoal.path, doorToGoal.dist);
    }

    @Override
    public double getLocalQueueTimeEstimate(KB kb, OccAgent agent,
            LocalTimeEstimate timeEstimate, double tFirstChosen, double distLeft,
            Estimate.DoorToGoalValue doorToGoal) {

        // The direction selects which of the door's two directional queues is used.
        DoorDir doorDir = getLocalDoorDirection(doorToGoal);
        return timeEstimate.getQueueTime(kb, agent, door, doorDir, distLeft,
                Double.POSITIVE_INFINITY, tFirstChosen, kb.getCurrentSimTime());
    }

    @Override
    public double getLocalTravelTimeEstimate(KB kb, OccAgent agent,
            LocalTimeEstimate timeEstimate, double localDist) {
        // Adds any remaining closed time to the pure travel time.
        return timeEstimate.getTravelTime(kb, agent, localDist)
                + getClosedTime(kb, door);
    }

    private static double getClosedTime(KB kb, WingedEdge door) {
        // For example, a door that opens next at 30 s when the sim time is 12 s adds 18 s; a past
        // open time is clamped to 0.
        if (door != null && door.data.node.isClosed()) {
            return Math.max(0,
                    door.data.node.getNextOpenTime(kb) - kb.getCurrentSimTime());
        } else {
            return 0;
        }
    }

    private DoorDir getLocalDoorDirection(Estimate.DoorToGoalValue doorToGoal) {
        TriEdge localTriEdge = doorToGoal.getFirstEdge(door);
        // An exit with no following edge has no tri beyond it, so its direction is taken from a
        // null tri.
        if (localTriEdge == null && door.isExit()) {
            return door.getDir((Tri) null);
        } else {
            assert localTriEdge != null;
            // The tri shared by the door and the first door-to-goal edge fixes the direction of
            // crossing.
            Tri localTri = Mesh.getSharedTri(door, localTriEdge.edge);
            return door.getDir(localTri);
        }
    }

    @Override
    public String toString() {
        return door.data.node.name;
    }
}
