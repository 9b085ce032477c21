/*
 * Plans a single path for an agent. On the first request it tries every goal, nearest first, keeps
 * the shortest route found, and from then on reports that no new path is needed. Goals are sorted
 * by an estimated minimum distance measured against mesh edges shortened by the agent's radius.
 * The shortest length found so far is passed into each goal's search. The chosen route is turned
 * into seek points, with waypoints throughout, ending either at a waypoint on the goal point or at
 * an exit seek on the goal edge. The doors crossed by that route become the transient edge filter.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Path planner that generates the shortest path to any of its goals once and
 * then restricts the agent to the doors along that path.
 */
public class Shortest implements Serializable, IPathPlanner {
    static final long serialVersionUID = 1L;

    /**
     * Candidate goals, searched in distance order during the one planning call.
     */
    private final List<? extends PathGen.IPathGoal> d_goals;

    /**
     * Whether a path has been generated yet.
     */
    private boolean d_firstGen = false;
    /**
     * Accepts every edge until a path is chosen; after that, only the doors on that path, as
     * passed through filterDangerous.
     */
    private Predicate<WingedEdge> d_edgeFilter;

    public Shortest(List<? extends PathGen.IPathGoal> goals) {
        d_goals = goals;
        d_edgeFilter = Filters.acceptAll();
    }

    public Shortest(PathGen.IPathGoal goal) {
        this(Arrays.asList(goal));
    }

    /**
     * Crossing a door changes neither the plan nor the filter.
     */
    @Override
    public void doorCrossed(double t, OccAgent me, DoorQueue used) {
    }

    // One time.
    @Override
    public boolean needsNewPath(KB kb, OccAgent agent, double lastPathGen) {
        // True only until getPath has run once, whether or not that run found a path.
        return !d_firstGen;
    }

    /**
     * Gathers the goal edges for each node of the exit goal, or the mesh's goal edges for null
     * when the goal lists no nodes, and wraps each edge as an edge goal. An edge returned for two
     * nodes is added twice.
     */
    public static List<PathGen.EdgeGoal> getExitGoals(KB kb, ExitGoal goal) {
        Mesh mesh = kb.getMesh();
        List<WingedEdge> exitEdges = new ArrayList<WingedEdge>();
        if (goal.nodes != null) {
            for (ANode eg : goal.nodes) {
                exitEdges.addAll(mesh.getGoalEdges(eg));

            }
        } else {
            exitEdges.addAll(mesh.getGoalEdges(null));
        }

        List<PathGen.EdgeGoal> exitGoals = new ArrayList<PathGen.EdgeGoal>(exitEdges.size());
        for (WingedEdge edge : exitEdges) {
            exitGoals.add(new PathGen.EdgeGoal(edge));
        }
        return exitGoals;
    }

    // one time
    @Override
    public IPath getPath(KB kb, OccAgent agent, boolean forceRecalc) {
        // Invalid and needs validation are the same for this path planner.

        TriPoint posInTri = agent.getLoc();
        double agentRadius = agent.getOcc().radius;
        double minDist = Double.MAX_VALUE;
        IPath minDistPath = null;
        List<TriEdge> minDistTrans = null;

        // Order goals by distance:

        List<PathGen.IPathGoal> orderedGoals = new ArrayList<PathGen.IPathGoal>(d_goals);
        // Sorting nearest-first means short results are found early, and each result's length is
        // then handed to the later searches.
        Collections.sort(orderedGoals, new IncreasingDist(kb.getMesh(), agent.getRadius(), posInTri.p));

        // One local path filter, built from accept-all triangle and edge filters, is shared by
        // every goal's search.
        Predicate pathFilter = agent.generatePathFilter(kb, Filters.acceptAll(Tri.class),
                EdgeFilters.acceptAll(), OccAgent.PathFilterType.LOCAL);
        for (PathGen.IPathGoal goal : orderedGoals) {
            Pair<List<TriPoint>, List<TriEdge>> ds = PathGen.getPath(kb.getMesh(), posInTri.tri, posInTri.p, goal,
                    agentRadius, minDist, pathFilter);
            // A null pair or a null point list means this goal is unreachable. The goal is skipped
            // rather than ending the loop.
            if (ds == null || ds.v1 == null) { // No path to this goal.
                continue;
            }

            List<TriPoint> newPathPts = ds.v1;
            assert !newPathPts.isEmpty();

            IPath newSubPath = createPath(kb, agent, newPathPts, goal);
            // The length includes the tail, so goals are compared by full route length. Because
            // the comparison is strict, a tie keeps the earlier goal in the sorted order.
            double newDist = newSubPath.length(true);

            if (newDist < minDist) {
                minDist = newDist;
                minDistPath = newSubPath;
                minDistTrans = ds.v2;
            }
        }

        // This flag is set before the null checks, so a failed plan is never retried, since
        // needsNewPath returns false from now on.
        d_firstGen = true;

        // A best path with fewer than two points is treated the same as no path at all.
        if (minDistPath == null || minDistPath.getNumPoints(false) < 2) {
            return null;
        }

        // Restrict the agent to the doors on the chosen path.
        assert minDistTrans != null;
        // An identity set, so doors are matched by object rather than by equals.
        Set<WingedEdge> doors = new IdentityHashSet<WingedEdge>(minDistTrans.size());
        for (TriEdge te : minDistTrans) {
            if (!te.edge.isDoor()) {
                continue;
            }
            doors.add(te.edge);
        }

        d_edgeFilter = EdgeFilters.filterDangerous(Filters.accept(doors), agent.getOcc().obeyOnewayDoors);
        return minDistPath;
    }

    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
        return d_edgeFilter;
    }

    /**
     * For a point goal, every search point becomes a waypoint and the goal point is appended,
     * giving n+1 seeks for n points. For an edge goal, the first n-1 points become waypoints and
     * the last becomes an exit seek on the goal edge, giving n seeks. Any other goal type yields
     * null.
     */
    private static IPath createPath(KB kb, OccAgent agent, List<TriPoint> pts, PathGen.IPathGoal goal) {
        if (goal instanceof PathGen.PointGoal) {
            PathGen.PointGoal ptGoal = (PathGen.PointGoal) goal;
            ArrayList<IPathSeek> wayPts = new ArrayList<IPathSeek>(pts.size() + 1);
            for (int ix = 0; ix < pts.size(); ++ix) {
                wayPts.add(new WaypointSeek(pts.get(ix), EdgeFilters.acceptAll()));
            }
            wayPts.add(new WaypointSeek(ptGoal.getTriPoint(), EdgeFilters.acceptAll()));
            return new Path(wayPts);
        }

        if (goal instanceof PathGen.EdgeGoal) {
            PathGen.EdgeGoal edgeGoal = (PathGen.EdgeGoal) goal;
            ArrayList<IPathSeek> wayPts = new ArrayList<IPathSeek>(pts.size());
            for (int ix = 0; ix < pts.size() - 1; ++ix) {
                wayPts.add(new WaypointSeek(pts.get(ix), EdgeFilters.acceptAll()));
            }
            // The last point becomes the exit seek.
            wayPts.add(new ExitSeek(kb.getMesh(), edgeGoal.edge, pts.get(pts.size() - 1), agent.getRadius(),
                    EdgeFilters.acceptAll()));
            return new Path(wayPts);
        }

        assert false;
        return null;
    }

    private static class IncreasingDist implements Comparator<PathGen.IPathGoal> {
        private final Mesh.SplitEdge[] d_sedges;
        private Point3d d_pt;

        public IncreasingDist(Mesh mesh, double agentRadius, Point3d pt) {
            d_pt = pt;
            // The shortened edges are computed once per comparator, not once per comparison.
            d_sedges = mesh.getShortenedEdges(agentRadius);
        }

        @Override
        public int compare(PathGen.IPathGoal o1, PathGen.IPathGoal o2) {
            double d1 = o1.getMinDistance(d_sedges, d_pt);
            double d2 = o2.getMinDistance(d_sedges, d_pt);
            return Double.compare(d1, d2);
        }
    }
}
