/*
 * Finds paths for an agent across a triangle mesh in two stages: an A* search over the mesh edges
 * crossed between triangles, then string-pulling of the crossed-edge sequence into a short list of
 * points. getPathAStarDetailed seeds the open set from the start point and grows successors
 * through each triangle's three edges. It scores each successor by walking string-pull corners
 * (stringPullQuickAndDirty, calcG) and asking the goal for a heuristic. getPath turns the final
 * node's parent chain into an edge list and straightens it with stringPullImpl. Every stage shares
 * the SplitEdge array from mesh.getShortenedEdges(agentRadius), which limits where on an edge an
 * agent of that radius may stand.
 */
package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.Mesh.SplitEdge;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;
import inferno.util.IdSet;
import inferno.util.Util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Holds only static methods and nested types; the private constructor keeps it from being
 * instantiated.
 */
public class PathGen implements Serializable {
    static final long serialVersionUID = 0x1L;
    private PathGen() {}

    /**
     * Drops the z coordinate, because pruning works only in the plane.
     */
    private static Point2d p2d(IPathSeek seek) {
        TriPoint p = seek.getSeekPt();
        return new Point2d(p.p.x, p.p.y);
    }
    // 2D pruning
    public static int prunePoints(KB kb, IPath path, int p) {
        // Returns the index of the furthest point after p that stays on the ray from point p
        // through the first following point distinct from it, moving forward along that ray.
        // Returns -1 for an empty path, and num-1 when p is one of the last two points (num=5, p=3
        // gives 4).
        int num = path.getNumPoints(false);
        if (num == 0) return -1;
        if (p >= num-2) return num-1;

        Point2d pa = p2d(path.pointAt(p));
        // Skips points that coincide with pa to within 1e-12 per axis, since a zero-length
        // direction vector would make every later test meaningless.
        int n = p + 1;
        for (; n < num; ++n)
            if (!pa.epsilonEquals(p2d(path.pointAt(n)), 1.00e-006*1.0e-006)) break;
        // The first distinct point is also the last one, so nothing lies beyond it to test.
        if (n==num-1) return n;
        // Every remaining point coincides with pa.
        if (n >= num) return num-1;

        Vector2d d = Util2D.vector(pa, p2d(path.pointAt(n)));
        // Starts at 1.0, the parameter of point n itself along d, so each later point must lie
        // further along the ray than the one before it.
        double prevT = 1.0;
        for (int i = n+1; i < num; ++i) {
            Point2d pb = p2d(path.pointAt(i));
            double t = Inter2D.nearestTOnLine(pa, d, pb);
            // Stops at the point before i when i doubles back along the ray (t not greater than
            // the previous t) or lies more than 1e-6 off the line (squared 1e-12). With pa=(0,0)
            // and d=(1,0): pb=(2,0) gives t=2 and continues, while a following pb=(2,1) is 1 unit
            // off the line and returns i-1.
            if (theUtil.lt(t, prevT, 1.00e-09) || pb.distanceSquared(Util2D.linePoint(pa, d, t)) > 1.00e-12) return i-1;

            prevT = t;
        }

        return num-1;
    }

    //** Returns null on failure */
    public static IPath getPrunedPath(KB kb, IPath p) {
        // Chains prunePoints from the first point, jumping to each returned index, so only the
        // ends of the straight runs are kept.
        int num = p.getNumPoints(false);
        if (num == 0) return null;
        ArrayList<IPathSeek> pnts = new ArrayList<>();
        pnts.add(p.pointAt(0));
        for (int i = 0; i < num-1; ) {
            int e = prunePoints(kb, p, i);
            if (e != i) pnts.add(p.pointAt(e));
            i = e;
        }

        // A path that collapses to one point, for example a single input point, gives null rather
        // than a one-point Path.
        return pnts.size() < 2 ? null : new Path(pnts);
    }

    public static IPathGoal newEdgeGoal(WingedEdge... edges) {
        // A single edge gives an EdgeGoal; any other count, including zero, gives a MultiEdgeGoal.
        return edges.length == 1 ? new EdgeGoal(edges[0]) : new MultiEdgeGoal(edges);
    }
    public static IPathGoal newEdgeGoal(Collection<WingedEdge> edges) {
        return edges.size() == 1 ? new EdgeGoal(edges.iterator().next()) : new MultiEdgeGoal(edges);
    }

    private static boolean isTravellable(SplitEdge[] splits, WingedEdge e) {
        // An edge with no SplitEdge entry has not been shortened for this radius and counts as
        // fully usable.
        SplitEdge split = splits[e.id];
        return split == null || split.isTravellable();
    }

    public static Pair<List<TriPoint>,List<TriEdge>> getPath(Mesh m, Tri startTri, Point3d startPt, IPathGoal goal, double agentRadius, double maxLength, Predicate<PathChange> filter) {
        // Any failure, whatever its AStarFailure flags, becomes null here; callers that need the
        // reason should use getPathAStarDetailed.
        IAStarResult searchResult = getPathAStarDetailed(m, startTri, startPt, goal, agentRadius, maxLength, filter);
        return searchResult instanceof AStarSuccess ? getPath(m, startTri, startPt, goal, agentRadius, (AStarSuccess)searchResult) : null;
    }

    public static Pair<List<TriPoint>,List<TriEdge>> getPath(Mesh m, Tri startTri, Point3d startPt, IPathGoal goal, double agentRadius, AStarSuccess aStarResult) {
        if (aStarResult == null) return null;
        // The goalReached value returned by the goal's testReached is passed on as the projection
        // hint for string-pulling.
        ArrayList<TriEdge> edgePath = getPathEdgePoints(aStarResult.node);
        TriPoint sp = new TriPoint(startTri, startPt);
        List<TriPoint> ptPath = stringPullFixedEndPoints(m, edgePath, aStarResult.goalReached, sp, goal, agentRadius);
        return new Pair<>(ptPath, edgePath);
    }

    public static double getPathLength(MTSearchNode aStarResult) {
        // calcG divides each piece by the terrain speed factor, so when FACTOR modifiers apply
        // this value differs from getPathLength of the pulled points.
        return aStarResult.g; // the length is just g value at the final node
    }

    public static double getPathLength(List<TriPoint> path) {
        TriPoint last = null;
        // Sums the 3D distances between consecutive points, so an empty or one-point list gives 0.
        double len = 0;
        for (TriPoint p : path) {
            if (last != null) len += last.p.distance(p.p);
            last = p;
        }
        return len;
    }

    private static ArrayList<TriPoint> getPathTriPoints(MTSearchNode aStarResult) {
        if (aStarResult == null) return new ArrayList<>(0);
        ArrayList<TriPoint> list = new ArrayList<>();
        MTSearchNode n = aStarResult;
        // Walks from the final node up to the root, prepending each node's point, so the list ends
        // up ordered from the root outward.
        while (n != null) {
            n.prependCrossedPoints(list);
            n = n.parent;
        }
        return list;
    }

    public static ArrayList<TriEdge> getPathEdgePoints(MTSearchNode aStarResult) {
        ArrayList<TriEdge> list = new ArrayList<>();
        getPathEdgePoints(aStarResult, list);
        return list;
    }

    private static void getPathEdgePoints(MTSearchNode aStarResult, List<TriEdge> dst) {
        MTSearchNode n = aStarResult;
        // Walks the parent chain from the final node to the root; each node prepends its edge, so
        // the result runs from the start outward. Nodes with no edge, and an edge equal to the one
        // already at the front, add nothing.
        while (n != null) {
            n.prependCrossedEdges(dst);
            n = n.parent;
        }
    }

    /**
     * Returns the closest points on two line segments
     * If non-null, the array has 2 elements: [0] is the point on l1p1-l1p2, and [1] is point on l2p1-l2p2
     */
    private static Point3d[] getClosestPointsLineSegLineSeg(Point3d l1p1, Point3d l1p2, Point3d l2p1, Point3d l2p2) {
        // Tests each of the four endpoints against the other segment and keeps the pair with the
        // smallest squared distance.
        double minDist2 = Double.POSITIVE_INFINITY;
        Point3d pt1 = null, pt2 = null;
        for (int lineMode=0; lineMode<4; ++lineMode) {
            Point3d p, l1, l2;
            switch (lineMode) {
            case 0:
                p = l1p1;
                l1 = l2p1;
                l2 = l2p2;
                break;
            case 1:
                p = l1p2;
                l1 = l2p1;
                l2 = l2p2;
                break;
            case 2:
                p = l2p1;
                l1 = l1p1;
                l2 = l1p2;
                break;
            default:
                p = l2p2;
                l1 = l1p1;
                l2 = l1p2;
                break;
            }
            Point3d nearPt = Inter3D.nearestPointOnLineSeg(l1, l2, p);
            double distSq = p.distanceSquared(nearPt);
            if (distSq < minDist2) {
                minDist2 = distSq;
                // Modes 0 and 1 take the endpoint from the first segment, so that endpoint goes in
                // slot 0; modes 2 and 3 take it from the second segment, so it goes in slot 1.
                switch (lineMode) {
                case 0:
                case 1:
                    pt1 = p;
                    pt2 = nearPt;
                    break;
                default:
                    pt2 = p;
                    pt1 = nearPt;
                    break;
                }
            }
        }
        return pt1 == null ? null : new Point3d[] {pt1, pt2};
    }

////// WALL-SLIDING TECHNIQUE

    /**
     * Walls a point along a path back so that it is agentRadius away from the walls
     * Implemented using the wall-sliding technique
     */
    public static List<TriPoint> stringPullSlidingEndPoints(Mesh mesh, List<TriEdge> edgePath, Object goalHint, double agentRadius, double epsilon) {
        // Runs two string-pull passes: first backward from the end edge to the start edge, to find
        // where the path should really start, then forward from that point to the end edge.
        assert(edgePath.size() >= 1); // path must be non-empty
        // With assertions disabled, an empty path still falls through to this check and gives
        // null.
        if (edgePath.isEmpty()) return null;

        SplitEdge[] splits = mesh.getShortenedEdges(agentRadius);

        TriEdge startEdge = edgePath.get(0);
        TriEdge endEdge = edgePath.get(edgePath.size()-1);

        // This is the actual location to start from - a maximal walk from the original position on the final edge
        Point3d[] closestPoints = getClosestPointsLineSegLineSeg(startEdge.edge.base.n1.p, startEdge.edge.base.n2.p,
                endEdge.edge.base.n1.p, endEdge.edge.base.n2.p);
        // Starts from the point on the end edge nearest the start edge (slot 1 of the closest
        // pair), moved into a walkable interval of that edge.
        TriPoint startPoint = getWalkablePointOnEdge(splits, endEdge.edge, new TriPoint(endEdge.tri, closestPoints[1]));
        if (startPoint == null) {
            System.err.println("startPoint is null");
            return null;
        }
        // A single edge needs no pulling; the walkable point is the whole path.
        if (edgePath.size() < 2) {
            return Arrays.asList(startPoint);
        }
        // ReverseList drops the end edge via subList(1, size) and walks the remaining edges from
        // last to first, with the start edge as the goal.
        List<TriPoint> firstPartRev = stringPullImpl(splits, new ReverseList<>(edgePath).subList(1, edgePath.size()), goalHint, startPoint, new EdgeGoal(startEdge.edge));
        if (firstPartRev == null || firstPartRev.isEmpty()) {
            return null;
        } else {
            startPoint = firstPartRev.get(firstPartRev.size()-1); // move over to real starting position
        }

        // The forward pass skips the start edge, because the new start point from the backward
        // pass already lies on it.
        List<TriPoint> partial = stringPullImpl(splits, edgePath.subList(1, edgePath.size()), goalHint, startPoint, new EdgeGoal(endEdge.edge));
        if (partial == null || partial.isEmpty()) {
            return null;
        }
        return partial;
    }

////// STRINGPULLING TECHNIQUE

    public static List<TriPoint> stringPullFixedEndPoints(Mesh mesh, List<TriEdge> edgePath, Object goalHint, TriPoint startPoint, IPathGoal goal,
            double agentRadius) {
        // Restricts every edge to the stretches an agent of agentRadius may stand on, before any
        // point is placed on an edge.
        SplitEdge[] splits = mesh.getShortenedEdges(agentRadius);
        // No crossed edges means the start and goal lie in the same triangle, so the path is the
        // start plus the projected goal.
        if (edgePath.isEmpty()) {
            TriPoint endPoint = goal.project(goalHint, splits, startPoint.p);
            if (endPoint == null) return null;
            // A goal within 1e-3 of the start on every axis (epsilonEquals tests each axis against
            // 1e-6) collapses the result to the start point alone.
            return !startPoint.p.epsilonEquals(endPoint.p, 1.0e-3 * 1.0e-3)
                ? Arrays.asList(startPoint, endPoint)
                : Arrays.asList(startPoint);
        }

        return stringPullImpl(splits, edgePath, goalHint, startPoint, goal);
    }

    /**
     * Builds the path one straight run at a time. Each round projects the goal from the current
     * start and calls stringPullNext, which walks the edges back from the goal and returns the
     * edge that blocks the line, or last+1 when nothing blocks. The round then appends that run's
     * points and continues from the corner.
     */
    private static ArrayList<TriPoint> stringPullImpl(SplitEdge[] splits, List<TriEdge> edgePath, Object goalHint, TriPoint startPoint, IPathGoal goal) {
        // If goal is on the edge, end path will make no sense. So we ignore the last one
        final int first = 0;
        // last is the index of the final edge to pull through; it can drop to -1 when the only
        // edge is the goal edge.
        int last = edgePath.size() - 1;
        // When the goal is the final edge itself, its projected goal point already lies on that
        // edge, so pulling through the edge again would add nothing.
        if (!edgePath.isEmpty() && goal instanceof EdgeGoal && ((EdgeGoal)goal).edge == edgePath.get(edgePath.size()-1).edge) --last;

        ArrayList<TriPoint> finalPath = new ArrayList<>();
        finalPath.add(startPoint);

        List<TriPoint> tempPath = new ArrayList<>();
        TriPoint pathStartPt = startPoint;
        int startIdx = first;
        // A return of last+1 from stringPullNext sets startIdx to last+2, which is past endIdx, so
        // the loop ends once the goal is reached in a straight line.
        int endIdx = last+1;
        while (startIdx <= endIdx) {
            // The goal is re-projected from each new corner, because the nearest goal point
            // depends on where the run starts.
            TriPoint goalPt = goal.project(goalHint, splits, pathStartPt.p);
            if (goalPt == null) return null;

            final int nextStartIdx = stringPullNext(edgePath, startIdx, last, pathStartPt, goalPt, splits, tempPath);
            if (nextStartIdx == -1) { // did not reach next one
                return null;
            } else {
                startIdx = nextStartIdx + 1;
            }

            // tempPath runs from the goal side toward the start, so reading it backwards appends
            // the points in travel order. Points equal to the latest added point to within 1e-6
            // per axis are skipped, so repeated points are dropped.
            for (int i = tempPath.size()-1; i >= 0; --i) {
                TriPoint tp = tempPath.get(i);
                if (!tp.p.epsilonEquals(pathStartPt.p, 1.0e-6)) {
                    pathStartPt = tp;
                    finalPath.add(pathStartPt);
                }
            }
        }

        return finalPath;
    }

    private static boolean eq2d(Point3d a, Point3d b, double eps) {
        // Uses the larger of the x and y differences, so z is ignored and the test is a square of
        // half-width eps.
        return Math.max(Math.abs(a.x-b.x), Math.abs(a.y-b.y)) <= eps;
    }

    /**
     * @param startPoint the current location pathing from --- start of this "path interval"
     * @param goalPoint the end where the current path is leading
     * @param retPath the actual path from nearGoalPoint to (and excluding) startPoint
     * @return the index (>=first or ==last+1) of the next starting point to move towards
     * @return -1: info not found
     */
    private static int stringPullNext(List<TriEdge> edgePath, final int first, final int last, TriPoint startPoint, TriPoint goalPoint, SplitEdge[] splits, List<TriPoint> retPath) {
        // Picks whichever end of a walkable interval lies closer to the last point added to retPath
        final SplitEdge.ILocResolver cbForGoal = new SplitEdge.ILocResolver() {
            // retPath is seeded with the goal point before any edge is classified, so there is
            // always a previous point to compare against.
            @Override public double resolve(SplitEdge se, double startT, double endT, double bestT) {
                assert !retPath.isEmpty();
                Point3d prev = retPath.get(retPath.size()-1).p;
                Point3d startPt = se.get(startT);
                Point3d endPt = se.get(endT);
                return startPt.distanceSquared(prev) <= endPt.distanceSquared(prev) ? startT : endT;
            }
        };

        // Out-parameter filled by the segment test; slot 1 is read as the parameter along the
        // edge.
        final double[] dst2 = new double[2];

        TriPoint nearGoalPoint = goalPoint;
        retPath.clear();
        retPath.add(nearGoalPoint);

        // Defaults to last+1, meaning that no edge blocked the straight line to the goal.
        int  nextNodeIdx = last + 1;
        for (int i = last; i >= first; --i) {
            TriEdge te = edgePath.get(i);
            WingedEdge edge = te.edge;
            // Tests the line from the start toward the current goal-side point against the edge.
            // Edges are visited from the goal end back toward the start.
            Pair<Boolean, Point3d> r = classifySPEdge(startPoint.p, nearGoalPoint.p, edge, splits, cbForGoal, dst2);
            if (r == null) return -1;
            TriPoint nearGoal = new TriPoint(te.tri, r.v2);
            // A blocked edge becomes the new corner: the points already collected behind it are
            // discarded, and later edges are tested against the line toward this corner instead of
            // the goal.
            if (r.v1) {
                nextNodeIdx = i;
                retPath.clear();
                nearGoalPoint = nearGoal;
            }
            retPath.add(nearGoal);
            // Once the collected point is the start point itself, the earlier edges cannot change
            // the run, so the walk stops early.
            if (startPoint.p.equals(nearGoal.p)) return nextNodeIdx;
        }

        return nextNodeIdx;
    }

    /**
     * Returns how the segment from tp toward end meets the edge, and writes the segment parameters
     * into dst2.
     */
    private static Inter.LinesegClassify getNearestT(Point3d tp, Point3d end, WingedEdge edge, final double[] dst2) {
        final double EPS = 1.0e-9;
        Point3d p1 = edge.base.n1.p, p2 = edge.base.n2.p;
        // degenerate segments use the 3D test, otherwise the test is done flattened to z = 0
        return eq2d(tp, end, EPS) || eq2d(p1, p2, EPS)
                ? Inter.getNearestTLinesegLineSeg(tp, end, p1, p2, EPS, dst2)
                : Inter.getNearestTLinesegLineSeg(tp.x,tp.y,0, end.x,end.y,0, p1.x,p1.y,0, p2.x,p2.y,0, EPS, dst2);
    }

    /**
     * Classifies how a segment interacts with an edge it points toward
     * @return A pair containing:
     *      whether the line is blocked by the edge-- boolean value
     *      the resulting point to pass into the next element-- 3D point
     * Returns null if no walkable point on the edge is found
     */
    private static Pair<Boolean, Point3d> classifySPEdge(Point3d start, Point3d end, WingedEdge edge, SplitEdge[] splits, final double[] dst2) {
        // Uses the SplitEdge default resolver to choose between the ends of a walkable interval.
        return classifySPEdge(start, end, edge, splits, SplitEdge.DEF_RESOLVER, dst2);
    }

    /**
     * @param tp starting point of the segment
     * @param end where the path segment ultimately points toward
     * @param edge the edge to interact with
     * @param splits data structure for finding maximal walkable point on an edge
     * @return A pair containing:
     *      whether the line is blocked by the edge-- boolean value
     *      the resulting path point to the next element-- 3D point
     * Returns null if no walkable point on the edge is found
     */
    private static Pair<Boolean, Point3d> classifySPEdge(Point3d tp, Point3d end, WingedEdge edge, SplitEdge[] splits, SplitEdge.ILocResolver locResolver, final double[] dst2) {
        // Finds where the line meets the edge, snaps that parameter into the edge's walkable
        // intervals, and reports whether the snap or a miss forced a bend.
        final double EPS = 1.0e-9;
        Inter.LinesegClassify seg = getNearestT(tp, end, edge, dst2);

        double nt = dst2[1];

        SplitEdge splitEdge = splits[edge.id];
        // An unsplit edge is walkable everywhere, so the raw parameter is kept; a NaN from
        // findClosest means that no walkable interval exists.
        final double newT = (splitEdge == null) ? nt : splitEdge.findClosest(nt, locResolver);
        if (Double.isNaN(newT)) return null;
        Point3d nearPt = edge.get(newT);
        // For example, a line that crosses the edge at t=0.5 when the walkable interval is [0.6,
        // 0.9] is snapped to t=0.6 and is blocked, so the point at t=0.6 becomes a corner.
        final boolean blocked = (seg == Inter.LinesegClassify.NO_INTERSECT) || !theUtil.eq(newT, dst2[1], EPS); // whether or not we must continue this same process
        return new Pair<>(blocked, nearPt);
    }

    private static Point2d p2d(Point3d p) {return new Point2d(p.x, p.y);}
    /**
     * Compares x and y separately with a tolerance of 1e-9, ignoring z.
     */
    private static boolean eq2d(Point3d a, Point3d b) {return theUtil.eq(a.x, b.x, 1.0e-9) && theUtil.eq(a.y, b.y, 1.0e-9);}

    private static TriPoint getWalkablePointOnEdge(SplitEdge[] splits, WingedEdge edge, TriPoint tp) {
        SplitEdge split = splits[edge.id];
        // Without a split the point is returned unchanged; otherwise the split chooses the nearest
        // walkable point.
        return split == null ? tp : split.findClosest(tp);
    }

    private static Point3d getWalkablePointOnEdge(SplitEdge[] splits, WingedEdge edge, Point3d pt) {
        SplitEdge split = splits[edge.id];
        return split == null ? pt : split.findClosest(pt);
    }

    private static TriPoint getWalkablePointOnEdge(SplitEdge[] splits, WingedEdge edge, Tri tri, double t) {
        // Returns null when the edge has no walkable parameter, which is signalled by NaN.
        double walkableT = getWalkableTOnEdge(splits, edge, t, SplitEdge.DEF_RESOLVER);
        if (Double.isNaN(walkableT)) return null;
        return new TriPoint(tri, Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, walkableT));
    }

    private static double getWalkableTOnEdge(SplitEdge[] splits, WingedEdge edge, double t, SplitEdge.ILocResolver locResolver) {
        SplitEdge split = splits[edge.id];
        // An unsplit edge leaves t unchanged, so the result is NaN only when the split reports
        // that nothing is walkable.
        if (split != null) t = split.findClosest(t, locResolver);
        return t;
    }

    public static int getStartNodes(SplitEdge[] splits, int curNodeId, Point3d startPt, Tri startTri, IPathGoal goal, Predicate<PathChange> filter, Collection<MTSearchNode> startNodes, Set<WingedEdge> exploredEdges) {
        // Finds the edges that the start point lies on; a start on an edge or vertex needs one
        // start node per such edge.
        TriEdge[] touchingEdges =  Mesh.getTouchingEdges(startTri, startPt);
        if (touchingEdges.length == 0) {
            // The start point is inside the triangle, so a single root node is created with no
            // edge, provided the filter accepts the triangle.
            if (filter.test(new PathChange(startTri, null))) {
                startNodes.add(PathGen.getStartNode(splits, curNodeId++, goal, startTri, null, startPt));
            }
        } else {
            PathChange change = new PathChange();

            for (TriEdge te : touchingEdges) {
                Tri destTri = te.tri;
                // A node first tries to enter the triangle beyond the edge; if the filter rejects
                // that, it may still stop on the edge with no triangle, and otherwise the edge is
                // skipped.
                if (!filter.test(change.set(destTri, te.edge))) {
                    if (filter.test(change.set(null, te.edge))) {
                        destTri = null;
                    } else {
                        continue;
                    }
                }
                // Touching edges are closed at once so that the search never expands back across
                // them.
                exploredEdges.add(te.edge);

                startNodes.add(PathGen.getStartNode(splits, curNodeId++, goal, destTri, te.edge, startPt));
            }
        }
        // Returns the next unused node id so the caller keeps ids unique across all nodes it
        // creates.
        return curNodeId;
    }

    public static MTSearchNode getPathAStar(Mesh mesh, Tri startTri, Point3d startPt, IPathGoal goal, double agentRadius, double maxLength, Predicate<PathChange> filter) {
        IAStarResult searchResult = getPathAStarDetailed(mesh, startTri, startPt, goal, agentRadius, maxLength, filter);
        // Returns only the final node, or null on any failure.
        return searchResult instanceof AStarSuccess ? ((AStarSuccess)searchResult).node : null;
    }

    private static <T> void printNodeData(MTSearchNode n, Function<MTSearchNode,T> nd) {
        // Prints one value per node, from n back to the root.
        while (n != null) {
            System.out.println(nd.apply(n));
            n = n.parent;
        }
    }
    private static void printPoints(MTSearchNode n) {printNodeData(n, (n1) -> n1.destpt);}
    private static void printEdges(MTSearchNode n) {printNodeData(n, (n1) -> n1.edge);}
    private static void printGs(MTSearchNode n) {printNodeData(n, (n1) -> n1.g);}
    private static void printFs(MTSearchNode n) {printNodeData(n, (n1) -> n1.f);}

    public static IAStarResult getPathAStarDetailed(Mesh mesh, Tri startTri, Point3d startPt, IPathGoal goal, double agentRadius, double maxLength, Predicate<PathChange> filter) {
        // A missing start triangle is reported as TOO_FAR.
        if (startTri == null) return new AStarFailure(AStarFailure.TOO_FAR);

        SplitEdge[] splits = mesh.getShortenedEdges(agentRadius);

        // check if route is possible
        final double startHeuristic = goal.getMinDistance(splits, startPt);
        // An infinite minimum distance means no goal edge is travellable for this radius.
        if (Double.isInfinite(startHeuristic)) return new AStarFailure(AStarFailure.PATH_TOO_NARROW);
        // The straight-line distance to the goal already exceeds the limit, so no longer route can
        // fit within it.
        if (startHeuristic > maxLength) return new AStarFailure(AStarFailure.TOO_FAR);

        // do main search
        TreeSet<MTSearchNode> openSet = new TreeSet<>(); // open set, ordered by f
        // Closed edges are never crossed again; entries are added when a node on that edge is
        // expanded.
        Set<WingedEdge> closedSet = new IdSet<>(); // edges we've already traversed
        // Holds the single open node for each edge, so a cheaper route to an edge replaces the
        // queued one instead of adding a second.
        Map<WingedEdge,MTSearchNode> openSetByEdge = new LinkedIdentityHashMap<>();

        int curNodeId = 0;

        int rejectFlags = 0;
        MTSearchNode finalNode = null;
        Object goalReached = null;
        // Start nodes go straight into the open set and their edges into the closed set.
        curNodeId = getStartNodes(splits, curNodeId, startPt, startTri, goal, filter, openSet, closedSet);

        // Search (ie: explore neighbours) until we've exhausted the open set
        final PathChange change = new PathChange();
        while (!openSet.isEmpty()) {
            // Grab the best node to evaluate
            MTSearchNode n = openSet.pollFirst();
            Tri curTri = n.destTri();
            WingedEdge curEdge = n.destEdge();

            // test if we reached the goal
            Object reached = goal.testReached(change.set(curTri, curEdge, n));
            if (reached != null) {
                // A node that stops on an edge without entering a triangle takes its parent's
                // triangle, or the start triangle for a root, so the path ends in a real triangle.
                if (curTri == null) n.dstTri = n.parent != null ? n.parent.dstTri : startTri;
                finalNode = n;
                goalReached = reached;
                break;
            }
            // A node that stops on an edge without entering a triangle cannot be expanded; it only
            // counts when it satisfies the goal.
            if (curTri == null) {
                continue;
            }

            // If we haven't reached the goal yet, explore some more
            if (curEdge != null) {
                // Because we've already been here, we don't have to explore here again.
                closedSet.add(curEdge);
                // Removes the entry so openSetByEdge reflects only nodes still queued.
                openSetByEdge.remove(curEdge);
            }

            // Visit the neighbouring triangles through the edges they share with the current one
            for (int k=0; k<3; ++k) {
                // eu[k] and t[k] pair each of the triangle's three edges with the neighbour across
                // it.
                WingedEdge nn = curTri.eu[k].wedge;

                if (nn == curEdge || closedSet.contains(nn)) continue; //also ignore the edges we have already traversed

                // Make sure this connection is not blocked by a physical boundary
                if (nn.isBoundary()) { // then edge is a boundary
                    // Rejection reasons are OR-ed together and reported only if no path is found.
                    rejectFlags |= AStarFailure.BOUNDARY;
                    continue;
                }

                // Ignore if path fails test of minimum width
                {
                    SplitEdge splitNn = splits[nn.id];
                    // A split with no intervals leaves no walkable stretch on the edge for this
                    // radius.
                    if (splitNn != null && splitNn.splits.length == 0) {
                        rejectFlags |= AStarFailure.PATH_TOO_NARROW;
                        continue;
                    }
                }

                // check for filters
                Tri t = curTri.t[k];
                // Uses the same fallback as the start nodes: if entering t is rejected, the node
                // may still stop on the edge with no triangle.
                if (!filter.test(change.set(t, nn, n))) {
                    if (t == null || !filter.test(change.set(null, nn, n))) {
                        rejectFlags |= AStarFailure.EDGE_FILTERED;
                        continue;
                    } else {
                        t = null;
                    }
                }

                // compute g,h scores
                MTSearchNode successor = getNextNode(mesh, splits, new TriPoint(startTri, startPt), goal, agentRadius, curNodeId, n, t, nn);

                // discard if projected length is too far
                if (successor.f > maxLength) continue;

                // if neighbour is in open list and the new g value is not smaller, skip the neighbour
                MTSearchNode openNode = openSetByEdge.get(nn);
                // Skips the neighbour unless the new g is strictly lower; an equal g keeps the
                // node that was queued first.
                if (openNode != null && !(successor.g < openNode.g)) continue;

                // The old node is removed before the new one is added, because the TreeSet orders
                // by f and would otherwise keep both nodes.
                if (openNode != null) openSet.remove(openNode);
                openSet.add(successor);
                openSetByEdge.put(nn, successor);
                // Ids advance only for nodes that are actually queued; discarded successors reuse
                // the same id.
                curNodeId += 1;
            }
        }

        // If we found the goal, return the path, otherwise the reasons for failure
        if (finalNode != null) {
            return new AStarSuccess(finalNode, goalReached);
        } else {
            return new AStarFailure(rejectFlags);
        }
    }

    private static double getModifiedDistToDest(Tri tri, double dist) {
        // Divides by a FACTOR modifier value, so a distance of 10 across a triangle with factor
        // 0.5 counts as 20.
        if (tri != null && tri.terrain != null && tri.getSpeedModifier().type == SpeedModifier.Type.FACTOR) {
            return dist / tri.getSpeedModifier().value;
        }
        return dist;
    }

    private static class NextCorner {
        /**
         * Edge on which the next point lies.
         */
        public final WingedEdge edge;
        public final Point3d edgePt;
        /**
         * True when the point is a bend forced by a blocking edge; false when the straight line
         * reaches the target edge directly.
         */
        public final boolean isCorner;

        public NextCorner(WingedEdge edge, Point3d edgePt, boolean isCorner) {
            this.edge = edge;
            this.edgePt = edgePt;
            this.isCorner = isCorner;
        }
    }

    // Walks the corners from startNode's corner towards endNodeEdge and returns the last corner
    // together with the point reached on endNodeEdge
    private static Pair<CornerNode,Point3d> stringPullQuickAndDirty(Mesh mesh, SplitEdge[] splits, IPathGoal goal, MTSearchNode startNode, WingedEdge endNodeEdge) {
        // A throwaway child of startNode on endNodeEdge (id -1, zero costs) lets findNextCorner
        // walk the parent chain from the new edge back to the corner.
        final MTSearchNode endNode = new MTSearchNode(-1, startNode, null, endNodeEdge, GeomConstants.PNT3D_ORIGIN, startNode.corner, 0.0, 0.0);
        CornerNode head = endNode.parent.corner;
        WingedEdge s1Edge;
        while (head.edge != endNode.edge) {
            final NextCorner next = findNextCorner(mesh, splits, head, goal, endNode);
            if (next == null) {
                // No further bend is needed, so the path ends at the walkable point on the end
                // edge nearest the head's goal projection.
                final Point3d p = getClosestPointOnEdge(endNode.edge, splits[endNode.edge.id], head.nearestGoalPt.p);
                return new Pair<>(head, p);
            }
            s1Edge = next.edge;
            final Point3d s1Pt = next.edgePt;

            if (s1Edge == endNode.edge) {
                return new Pair<>(head, s1Pt);
            }

            Pair<Object,TriPoint> proj = goal.project(splits, s1Pt);
            assert proj != null;

            // Finds the ancestor that crossed the corner's edge, so calcG can apply the speed
            // modifiers of the triangles between the two corners.
            MTSearchNode n = startNode;
            while (n != null && n.edge != s1Edge) n = n.parent;
            assert n != null;

            // If no such ancestor exists, the plain straight distance from the head is added
            // instead.
            double s1Dst = n != null ? calcG(splits, n, s1Pt, head) : head.g + head.loc.distance(s1Pt);

            head = new CornerNode(s1Edge, s1Pt, s1Dst, proj.v1, proj.v2);
        }

        assert false; // we should have returned in the while loop
        return new Pair<>(head, head.loc);
    }


    //return the next corner to travel to in order to get to the node end
    private static NextCorner findNextCorner(Mesh mesh, SplitEdge[] splits, CornerNode head, IPathGoal goal, MTSearchNode end) {
        // Walks back from end toward head.edge, testing the line from head.loc toward testPt. Each
        // blocking edge moves testPt to its snapped point, so the last block recorded is the one
        // nearest the head. For crossed edges e1, e2, e3: a block at e3 and then at e2, with e1
        // clear, gives a corner at e2.
        Point3d testPt = head.nearestGoalPt.p;
        WingedEdge s1End = head.edge;
        WingedEdge s1Edge;
        Point3d s1Pt;
        MTSearchNode cur = end;

        double[] dst2 = new double[2];
        while (cur != null && cur.edge != null && cur.edge != head.edge) {
            Pair<Boolean, Point3d> r = classifySPEdge(head.loc, testPt, cur.edge, splits, dst2);
            assert(r != null);
            if (r.v1) {
                testPt = r.v2;
                s1End = cur.edge;
                cur = cur.parent;
                continue;
            }
            // Nothing has blocked yet, so the head sees the end edge directly and the result is a
            // straight run, not a corner.
            if (s1End == head.edge) {
                s1Pt = end == cur ? r.v2 : getClosestPointOnEdge(end.edge, splits[end.edge.id], testPt);
                return new NextCorner(end.edge, s1Pt, false);
            }
            break;
        }

        // A block was recorded, so its snapped point becomes the next corner.
        if (s1End != head.edge) {
            s1Edge = s1End;
            s1Pt = testPt;
            return new NextCorner(s1Edge, s1Pt, true);
        }
        // Null means the walk reached the head's edge, or a node with no edge, without any block
        // and without a clear edge to return from.
        return null;
    }

    private static double calcG(SplitEdge[] splits, MTSearchNode n, Point3d fromPt, CornerNode head) {
        // Splits the line from head.loc to fromPt wherever consecutive triangles differ in speed
        // modifier, and divides each piece by its factor. For 10 units with the last 4 in
        // factor-0.5 triangles: 4/0.5 + 6/1 = 14, plus head.g.
        double totalLen = 0;
        SpeedModifier curMod = getModifier(n.dstTri); // or null
        double[] dst2 = new double[2];
        while(true) {
            // Stops at the head's edge, at a root, or at a node with no edge; the rest of the line
            // is charged at the current modifier.
            if (n.edge == null || n.edge == head.edge || n.parent == null) break;
            SpeedModifier newMod = getModifier(n.parent.dstTri);
            if (!theUtil.equal(newMod, curMod)) {
                Point3d newPt = classifySPEdge(head.loc, fromPt, n.edge, splits, dst2).v2;
                totalLen += newPt.distance(fromPt)/getModFactor(curMod);
                fromPt = newPt;
                curMod = newMod;
            }
            n = n.parent;
        }
        totalLen += head.loc.distance(fromPt)/getModFactor(curMod);
        return head.g + totalLen;
    }

    /**
     * Only FACTOR modifiers count; any other type, or no terrain, acts as factor 1.
     */
    private static SpeedModifier getModifier(Tri tri) {return tri == null || tri.terrain == null || tri.getSpeedModifier().type != SpeedModifier.Type.FACTOR ? null : tri.getSpeedModifier();}
    private static double getModFactor(SpeedModifier m) {return m != null ? m.value : 1.0;}

    private static Point3d getClosestPointOnEdge(WingedEdge edge, SplitEdge split, Point3d pos) {
        // Takes the nearest parameter on the whole segment, then moves it into the walkable
        // intervals when the edge is split.
        double t = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, pos);
        if (split == null) return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t);
        double newT = split.findClosest(t);
        assert !Double.isNaN(newT);
        return split.get(newT);
    }

    private static MTSearchNode getNextNode(Mesh mesh, SplitEdge[] splits, TriPoint startPt, IPathGoal goal, double radius, int id, MTSearchNode previous, Tri destTri, WingedEdge destEdge) {
        // Finds the last corner before destEdge and the point reached on destEdge; the new node's
        // g and h are both measured from there.
        Pair<CornerNode,Point3d> nextInfo = stringPullQuickAndDirty(mesh, splits, goal, previous, destEdge);
        CornerNode head = nextInfo.v1;
        Point3d nextPt = nextInfo.v2;
        double g = calcG(splits, previous, nextPt, head);
        double h = goal.getDistance(splits, head.nearestGoal, nextPt);
        return new MTSearchNode(id, previous, destTri, destEdge, nextPt, head, g, h);
    }

    private static MTSearchNode getStartNode(SplitEdge[] splits, int id, IPathGoal goal, Tri startTri, WingedEdge startEdge, Point3d startPt) {
        // The root's corner sits at the start point with g 0; its h is the goal distance measured
        // with the projection hint.
        Pair<Object,TriPoint> proj = goal.project(splits, startPt);
        assert proj != null;
        return new MTSearchNode(id, null, startTri, startEdge, startPt, new CornerNode(startEdge, startPt, 0, proj.v1, proj.v2), 0.0, goal.getDistance(splits, proj.v1, startPt));
    }

////// DATA STRUCTURES

    /* Search node over mesh edges
        - f = g + h is the important value
        - g = total distance travelled
        - h = heuristic-- distance from point to goal
    */
    public static class MTSearchNode implements Comparable<MTSearchNode>, Serializable {
        /**
         * Search node created by getStartNode or getNextNode for each edge reached; parent links
         * form the path back to the start.
         */
        static final long serialVersionUID = 0x1L;
        public final int id;
        public final double g;
        public final double f;
        public final MTSearchNode parent;
        public final WingedEdge edge; // edge that we intersect with
        /**
         * The only mutable field: the search fills it in on a goal node that has no triangle.
         */
        public Tri dstTri;
        /**
         * Point on the edge where the path crosses it.
         */
        public final Point3d destpt;
        /**
         * Last string-pull corner before this node; g is the corner's g plus the modified distance
         * from the corner to destpt.
         */
        public final CornerNode corner;

        public MTSearchNode(int id, MTSearchNode p, Tri dstTri, WingedEdge edge, Point3d destpt, CornerNode corner, double pathCost, double heuristicCost) {
            this.id = id;
            parent = p;
            this.edge = edge;
            this.dstTri = dstTri;
            this.destpt = destpt;
            this.corner = corner;
            this.g = pathCost;
            // f = g + h, which orders nodes in the open set.
            f = pathCost + heuristicCost;
        }

        public void prependCrossedEdges(List<TriEdge> list) { // an edge equal to the one already at the front is skipped
            // A start node with no edge adds nothing to the list.
            if (edge == null) return;
            if (!list.isEmpty() && edge.equals(list.get(0).edge)) {
                return;
            }
            list.add(0, new TriEdge(this.dstTri, edge));
        }

        public void prependCrossedPoints(List<TriPoint> list) {
            // Called from the final node up to the root, so points end up in start-to-end order.
            list.add(0, new TriPoint(this.dstTri, destpt));
        }

        public Tri destTri() {return dstTri;}
        public WingedEdge destEdge() {return edge;}
        public Point3d destPt() {return destpt;}
        /**
         * Straight distance from the parent's point, with no speed modifier; a root gives 0.
         */
        public double distToDest() {return (parent == null) ? 0 : parent.destpt.distance(destpt);}
        /**
         * Counts the nodes from this one up to the root inclusive, so a root gives 1.
         */
        public int getPathCount() {int i = 1; MTSearchNode n = parent; while (n != null) {++i; n = n.parent;} return i;}

        @Override public int compareTo(MTSearchNode o) {
            // Orders by f first, then by shorter parent chain, then by id. A result of 0 only for
            // equal nodes keeps distinct nodes with the same f from being merged in the TreeSet.
            final int i = Double.compare(this.f, o.f);
            if (i != 0) return i;
            if (this.equals(o)) return 0;
            final int pA = getPathCount(), pB = o.getPathCount();
            assert id != o.id;
            return pA == pB ? Integer.signum(id - o.id) : Integer.signum(pA - pB);
        }

        @Override public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MTSearchNode)) return false;

            MTSearchNode n = (MTSearchNode)o;
            // Equality covers g, f, triangle, edge and point; the parent is not part of the
            // result.
            boolean same = g == n.g && f==n.f
            && theUtil.equal(dstTri, n.dstTri)
            && theUtil.equal(edge, n.edge)
            && destpt.equals(n.destpt)
            ;
            theUtil.equal(parent, n.parent);
            return same;
        }

        @Override public String toString() {
            if (parent == null) return "Node[f=" + truncate2(f) + " pt=" + destPt().toString() + "]";
            // Non-root nodes are marked with a leading ellipsis.
            return "...Node[f=" + truncate2(f) + " pt=" + destPt().toString() + "]";
        }

        /**
         * Truncates toward zero to two decimals: 3.149 gives 3.14 and -1.239 gives -1.23.
         */
        private double truncate2(double f) {return (int)(f*100)/100.0;}
    }

    // Stores a corner reached while string-pulling
    public static class CornerNode implements Serializable {
        static final long serialVersionUID = 0x1L;
        public final WingedEdge edge;
        /**
         * Location of the corner; later runs are measured from here.
         */
        public final Point3d loc;
        /**
         * Modified path cost from the start up to this corner.
         */
        public final double g;
        public final Object nearestGoal; // goal-specific projection hint
        /**
         * Goal projected from loc; findNextCorner aims at this point when looking for the next
         * bend.
         */
        public final TriPoint nearestGoalPt;

        public CornerNode(WingedEdge edge, Point3d loc, double g, Object nearestGoal, TriPoint nearestGoalPt) {
            this.edge = edge;
            this.loc = loc;
            this.g = g;
            this.nearestGoal = nearestGoal;
            this.nearestGoalPt = nearestGoalPt;
        }

        /**
         * Corners are equal when they have the same edge instance, the same g and an equal
         * location.
         */
        @Override public boolean equals(Object o) {return (o == this) || (o instanceof CornerNode) && ((CornerNode)o).edge == edge && ((CornerNode)o).g == g && ((CornerNode)o).loc.equals(loc);}
    }

    /**
     * Contract between the search and a goal. getMinDistance returns infinity when no goal edge is
     * travellable. testReached returns a non-null hint on arrival, and that hint feeds project and
     * getDistance. The project methods return null when no walkable goal point exists.
     */
    public interface IPathGoal {
        boolean isValid(SplitEdge[] edges, double agentRadius);

        double getMinDistance(SplitEdge[] splits, Point3d fromPt);

        double getDistance(SplitEdge[] splits, Object projectHint, Point3d fromPt);

        Object testReached(PathChange change);

        TriPoint project(Object projectHint, SplitEdge[] splits, Point3d point);

        Pair<Object, TriPoint> project(SplitEdge[] edges, Point3d pt);

        @Override int hashCode();

        @Override boolean equals(Object other);
    }

    public static class MultiEdgeGoal implements IPathGoal, Serializable {
        /**
         * Valid while at least one goal edge has a walkable stretch.
         */
        @Override public boolean isValid(SplitEdge[] splits, double agentRadius) {
            for (WingedEdge e : getEdgeList())
                if (isTravellable(splits, e)) return true;
            return false;
        }

        @Override public double getMinDistance(SplitEdge[] splits, Point3d fromPt) {
            // Distance to the nearest travellable goal edge over its full segment, ignoring split
            // gaps; infinity when none is travellable.
            double minDist2 = Double.POSITIVE_INFINITY;
            for (WingedEdge e : getEdgeList()) {
                if (!isTravellable(splits, e)) continue;
                final double d2 = Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, fromPt);
                if (d2 < minDist2) minDist2 = d2;
            }
            return minDist2 == Double.POSITIVE_INFINITY ? minDist2 : Math.sqrt(minDist2);
        }

        @Override public double getDistance(SplitEdge[] splits, Object projectHint, Point3d fromPt) {
            // Measures only to the hint edge, which project chose as the closest edge.
            assert (projectHint instanceof WingedEdge);
            WingedEdge e = (WingedEdge)projectHint;
            assert isTravellable(splits, e);
            return Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, fromPt));
        }

        public Object getClosest(SplitEdge[] splits, Point3d point) {
            // Returns the nearest travellable edge, or null when none is travellable.
            double minDist2 = Double.MAX_VALUE;
            WingedEdge nearest = null;
            for (WingedEdge e : getEdgeList()) {
                if (!isTravellable(splits, e)) continue;
                final double d2 = Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, point);
                if (d2 < minDist2) {
                    minDist2 = d2;
                    nearest = e;
                }
            }
            return nearest;
        }

        @Override public Object testReached(PathChange pa) {
            // Reached as soon as a node lies on any goal edge; the edge itself becomes the hint.
            if (pa.edge == null || !edges.contains(pa.edge)) return null;
            return pa.edge;
        }

        @Override public Pair<Object, TriPoint> project(SplitEdge[] splits, Point3d pt) {
            Object minE = getClosest(splits, pt);
            if (minE == null) return null;
            return new Pair<>(minE, project(minE, splits, pt));
        }

        @Override public TriPoint project(Object projectHint, SplitEdge[] splits, Point3d centerPt) {
            // Without a hint, the closest travellable edge is used; null means no goal edge is
            // usable.
            WingedEdge e = (WingedEdge) (projectHint != null ? projectHint : getClosest(splits, centerPt));
            if (e == null) return null;
            Point3d endPt = Inter3D.nearestPointOnLineSeg(e.base.n1.p, e.base.n2.p, centerPt);
            Point3d ep = getWalkablePointOnEdge(splits, e, endPt);
            if (ep == null) return null;
            // The point is tagged with t1 when present, else t2.
            return new TriPoint(e.t1 != null ? e.t1 : e.t2, ep);
        }

        public MultiEdgeGoal(WingedEdge... edges) {this(Arrays.asList(edges));}

        public MultiEdgeGoal(Collection<? extends WingedEdge> edges) {
            assert Util.isOrdered(edges);
            // A Set argument is stored as given; any other collection is wrapped in a
            // LinkedIdentityHashSet, which keeps insertion order.
            this.edges = edges instanceof Set ? (Set)edges : new LinkedIdentityHashSet<>(edges);
        }

        @Override public boolean equals(Object that) {
            return (that == this) || (that instanceof MultiEdgeGoal) && ((MultiEdgeGoal)that).edges.equals(edges);
        }

        @Override public int hashCode() {
            // Computed on first use and then cached; the field is transient, so it is recomputed
            // after deserialization.
            if (cachedHashCode == null) cachedHashCode = 0x6238fee ^ edges.hashCode();
            return cachedHashCode;
        }

        private WingedEdge[] getEdgeList() {
            // Array copy of the edges, built lazily for iteration and rebuilt after
            // deserialization because it is transient.
            if (edgeList == null) edgeList = theUtil.toArray(edges, WingedEdge.class);
            return edgeList;
        }

        static final long serialVersionUID = 0x1L;

        public final Set<WingedEdge> edges;
        private transient WingedEdge[] edgeList;
        private transient Integer cachedHashCode;
    }

    public static class EdgeGoal implements IPathGoal, Serializable {
        @Override public boolean isValid(SplitEdge[] edges, double agentRadius) {
            return isTravellable(edges, edge);
        }

        @Override public double getMinDistance(SplitEdge[] splits, Point3d fromPt) {
            // An edge with no walkable stretch is unreachable and returns infinity, which makes
            // the search give up early.
            if (!isTravellable(splits, edge)) return Double.POSITIVE_INFINITY;
            return Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, fromPt));
        }

        @Override public double getDistance(SplitEdge[] splits, Object projectHint, Point3d fromPt) {
            // There is only one edge, so the hint adds nothing.
            return getMinDistance(splits, fromPt);
        }

        @Override public Object testReached(PathChange pa) {
            // Matches by id, not by instance.
            if (pa.edge == null || pa.edge.id != edge.id) return null;
            return edge;
        }

        @Override public Pair<Object, TriPoint> project(SplitEdge[] edges, Point3d pt) {
            TriPoint p = project(edge, edges, pt);
            if (p == null) return null;
            return new Pair<>(edge, p);
        }

        @Override public TriPoint project(Object projectHint, SplitEdge[] splits, Point3d centerPt) {
            // Ignores the hint: the nearest point on the edge is moved into its walkable
            // intervals.
            Point3d endPt = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, centerPt);
            Point3d ep = getWalkablePointOnEdge(splits, edge, endPt);
            if (ep == null) return null;
            return new TriPoint(edge.t1 != null ? edge.t1 : edge.t2, ep);
        }

        public EdgeGoal(WingedEdge edge) {
            this.edge = edge;
        }

        @Override public boolean equals(Object that) {
            // Equality and hashCode both depend only on the edge id.
            return (that == this) || (that instanceof EdgeGoal) && ((EdgeGoal)that).edge.id == edge.id;
        }

        @Override public int hashCode() {return 0x1982f32b ^ edge.id;}

        static final long serialVersionUID = 0x1L;
        public final WingedEdge edge;
    }

    public static class PointGoal implements IPathGoal, Serializable {
        @Override public boolean isValid(SplitEdge[] edges, double agentRadius) {
            // A point goal is always considered valid, whatever the radius.
            return true;
        }

        public PointGoal(TriPoint p) {this(new ITpSource.ConstTpSource(p));}
        public PointGoal(OccAgent other) {this(new ITpSource.AgentTpSource(other));}

        @Override public boolean equals(Object that) {
            // Compares the points each source reports at the time of the call, so the result
            // follows the sources' current values.
            return (that == this) || (that instanceof PointGoal) && ((PointGoal)that).d_ptSrc.getTriPoint().equals(d_ptSrc.getTriPoint());
        }

        @Override public int hashCode() {return 0x23fa3be ^ d_ptSrc.getTriPoint().hashCode();}

        public PointGoal(ITpSource ptSrc) {
            this.d_ptSrc = ptSrc;
        }

        static final long serialVersionUID = 0x1L;
        private ITpSource d_ptSrc;

        @Override public double getMinDistance(SplitEdge[] splits, Point3d fromPt) {
            // Straight-line distance to the goal point; split edges are not consulted.
            Point3d endPt = d_ptSrc.getTriPoint().p;
            //euclid
            return fromPt.distance(endPt);
        }

        @Override public double getDistance(SplitEdge[] splits, Object projectHint, Point3d fromPt) {
            return getMinDistance(splits, fromPt);
        }

        /**
         * Distance from the goal point to the nearest walkable point on the given edge.
         */
        public double getMinDistance(WingedEdge edge, SplitEdge[] edges) {
            Point3d endPt = d_ptSrc.getTriPoint().p;

            double t = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, endPt);
            SplitEdge e = edges[edge.id];
            if (e != null) t = e.findClosest(t);
            return endPt.distance(Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t));
        }

        /**
         * Triangles are compared by identity.
         */
        public boolean test(PathChange pa) {return pa.tri == d_ptSrc.getTriPoint().tri;}

        @Override public Object testReached(PathChange pa) {
            Tri t = d_ptSrc.getTriPoint().tri;
            // Reached on entering the goal's triangle; the point source itself is returned as the
            // hint.
            if (pa.tri == t) return d_ptSrc;
            return null;
        }

        @Override public TriPoint project(Object projectHint, SplitEdge[] splits, Point3d centerPt) {
            // Every projection is the goal point itself, whatever the input point.
            return getTriPoint();
        }

        @Override public Pair<Object, TriPoint> project(SplitEdge[] edges, Point3d pt) {
            TriPoint tp = getTriPoint();
            return new Pair<Object, TriPoint>(tp, tp);
        }

        public TriPoint getTriPoint() {return d_ptSrc.getTriPoint();}
    }

    public static class AStarSuccess implements IAStarResult {
        /**
         * Final search node; its parent chain gives the path.
         */
        public final MTSearchNode node;
        /**
         * Hint returned by the goal's testReached, used later for projection.
         */
        public final Object goalReached;

        public AStarSuccess(MTSearchNode node, Object goalReached) {
            this.node = node;
            this.goalReached = goalReached;
        }
    }

    public static class AStarFailure implements IAStarResult {
        /**
         * Bit flags, OR-ed together to report every reason edges were rejected during the search.
         */
        public static final int BOUNDARY = 0x1;
        public static final int PATH_TOO_NARROW = 0x2;
        public static final int EDGE_FILTERED = 0x4;
        public static final int TOO_FAR = 0x8;

        public final int types;

        public AStarFailure(int types) {this.types = types;}

        /**
         * True only when every bit of type is set: with types 0x3, test(BOUNDARY) and
         * test(PATH_TOO_NARROW) are true and test(0x3) is true as well.
         */
        public boolean test(int type) {return (types&type) == type;}
        public boolean testBoundary() {return test(BOUNDARY);}
        public boolean testPathTooNarrow() {return test(PATH_TOO_NARROW);}
        public boolean testEdgeFiltered() {return test(EDGE_FILTERED);}
        public boolean testTooFar() {return test(TOO_FAR);}
    }

    /**
     * Marker type for search results; a caller checks for AStarSuccess or AStarFailure with
     * instanceof.
     */
    public interface IAStarResult {}

    /**
     * Read-only reversed view over a list; nothing is copied.
     */
    private static class ReverseList<T> extends AbstractList<T> {
        private final List<T> l;

        public ReverseList(List<T> list) {l = list;}

        /**
         * With size 4, index 0 maps to element 3 and index 1 to element 2.
         */
        @Override public T get(int index) {return l.get(l.size() - index - 1);}

        @Override public int size() {return l.size();}
    }
}
