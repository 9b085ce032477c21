package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Used by an {@link OccAgent} that steers along a path, generally towards a
 * goal.
 * <p>
 * Generally, {@link #planPath} should be called before this object will be used
 * in any meaningful way.
 *
 * @see IPathSeek
 */
public class PathFollow implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Minimum time after a path was started before its seek visibility is
     * checked again.
     */
    private static final double MIN_PATH_RECALC_TIME = 0.5; // Seconds

    private static final boolean LAZY_SEEK = true;
    /**
     * Radius is used instead of diameter - this provides for some fudge factor.
     */
    private double d_minWallDist;

    private IPath d_steerPath;
    private double d_lastPathStartTime;

    private Point3d d_prevSeekPos;
    /**
     * The next seek is the path point that pruning reaches past the current seek. The two are the
     * same object only when the current seek is the last path point.
     */
    private IPathSeek d_seek, d_nextSeek;
    /**
     * Path index of d_nextSeek; the remaining-distance and seek-point walks start here.
     */
    private int d_nextSeekIx;
    /**
     * The time at any pathfinding dependencies was modified.
     */
    private double d_dtModified = .0;

    private IPathPlanner d_planner;

    /**
     * The KB and agent are not used here. Steering starts only once planPath installs a path.
     */
    public PathFollow(KB kb, OccAgent me, IPathPlanner planner) {
        d_planner = planner;
        d_prevSeekPos = null;
        d_seek = null;
        d_nextSeek = null;
        // Far in the past, so no path ever counts as recently started.
        d_lastPathStartTime = -Double.MAX_VALUE;
    }

    public String getName() {
        return "path_following";
    }

    public void setPathPlanner(KB kb, IPathPlanner planner) {
        d_planner = planner;
        d_steerPath = null;
        // With no path, the next planPath finds the status INVALID and asks the new planner for a
        // path.
        d_dtModified = kb.getCurrentSimTime();
    }

    public IPathPlanner getPathPlanner() {
        return d_planner;
    }

    /**
     * Clears all seek state before installing the path, so no seek from an old path survives. A
     * null path leaves the seeks null.
     */
    private void startSteering(KB kb, OccAgent agent, IPath allegedPath, double minWallDist) {
        d_lastPathStartTime = kb.getCurrentSimTime();
        d_steerPath = allegedPath;
        d_minWallDist = minWallDist;

        d_prevSeekPos = null;
        d_seek = null;
        d_nextSeek = null;
        if (d_steerPath != null) {
            int nextIx = PathGen.prunePoints(kb, d_steerPath, 0);
            // The first seek is the point that pruning from index 0 reaches. The path's start
            // point serves as the position and the previous seek.
            setSeek(kb, d_steerPath.pointAt(0).getSeekPt(), nextIx, null);
            // May move on to the next seek right away if the agent is already past the first one.
            updateSeek(kb, agent);
            assert d_seek != null; // Otherwise, couldn't find visible seek.
        }
    }

    private void stopSteering(KB kb) {
        // Afterwards getRemainingKnownDistance returns infinity.
        startSteering(kb, null, null, 0);
    }

    public IPath getPath() {
        return d_steerPath;
    }

    /**
     * Returns the distance from the agent to the current seek and on through
     * the remaining path points, or infinity if there is no seek.
     *
     * @param me
     *            The agent.
     */
    public double getRemainingKnownDistance(OccAgent me) {
        if (d_seek == null) {
            return Double.POSITIVE_INFINITY;
        }

        TriPoint prev = d_seek.getSeekPt();
        double total = me.getPos().distance(prev.p);
        // When seek and next seek are the same object the seek is the last point, so nothing
        // follows it. Example: agent at (0,0), seek at (3,4), one later point at (3,8) gives 5 + 4
        // = 9.
        if (d_seek != d_nextSeek) {
            int end = d_steerPath.getNumPoints(false);
            for (int ix = d_nextSeekIx; ix < end; ++ix) {
                TriPoint curr = d_steerPath.pointAt(ix).getSeekPt();
                total += prev.p.distance(curr.p);
                prev = curr;
            }
        }

        return total;
    }

    /**
     * Appends the seek, the next seek, then later path points until the running distance from pos0
     * exceeds maxDist. The point that crosses maxDist is still added. A current seek is required.
     * With doLazy the later points are pruned, otherwise each point is taken.
     */
    public void getSeekPoints(KB kb, Point3d pos0, double maxDist, boolean doLazy, boolean includeTail,
            List<Point3d> ptsOut) {

        double total = 0; // Dist from pos0 to prev.
        Point3d prev = pos0;

        // Current seek.
        Point3d curr = d_seek.getSeekPt().p;
        ptsOut.add(curr);
        total += prev.distance(curr);
        prev = curr;
        // The tolerance means a total equal to maxDist within 1e-06 does not stop the walk.
        if (theUtil.gt(total, maxDist, 1e-06)) {
            return;
        }

        // Next seek.
        if (d_nextSeek != d_seek) {
            curr = d_nextSeek.getSeekPt().p;
            ptsOut.add(curr);
            total += prev.distance(curr);
            prev = curr;

            if (theUtil.gt(total, maxDist, 1e-06)) {
                return;
            }
        } else if (!includeTail) {
            return;
        }

        // Rest of known points.
        int numPts = d_steerPath.getNumPoints(includeTail);
        int currPathIx = d_nextSeekIx;
        while (currPathIx < numPts) {
            int nextPathIx = doLazy ? PathGen.prunePoints(kb, d_steerPath, currPathIx) : currPathIx + 1;
            // Stops on no pruning result, no progress (which would loop forever), or an index past
            // the end.
            if (nextPathIx == currPathIx || nextPathIx == -1 || nextPathIx >= numPts) {
                return;
            }

            // Add pt and detect max dist achieved.
            curr = d_steerPath.pointAt(nextPathIx).getSeekPt().p;
            ptsOut.add(curr);
            total += prev.distance(curr);
            prev = curr;
            if (theUtil.gt(total, maxDist, 1e-06)) {
                return;
            }
            currPathIx = nextPathIx;
        }
    }

    public IPathSeek getSeek() {
        return d_seek;
    }

    public IPathSeek getNextSeek() {
        return d_nextSeek;
    }

    public TriPoint getSeekPt() {
        return d_seek != null ? d_seek.getSeekPt() : null;
    }

    public TriPoint getNextSeekPt() {
        return d_nextSeek.getSeekPt();
    }

    /**
     * Checks whether a new path should be generated and, if so, asks the
     * planner for one and starts steering along it.
     *
     * @param kb
     *            The KB.
     * @param agent
     *            The agent we're generating the path for.
     * @throws LostException
     *             If no path could be generated.
     */
    public void planPath(KB kb, OccAgent agent) throws LostException {
        // NextSeek really could be off because of a change with the mesh, for
        // example, a door opening.
        if (d_dtModified <= kb.getMesh().dtModified() || d_dtModified <= agent.dtModified()) {
            d_dtModified = kb.getCurrentSimTime();
            updateSeek(kb, agent);
        }

        PathStatus status = getPathStatus(kb, agent);
        if (status != PathStatus.VALID) {
            Occupant me = agent.getOcc();
            // A full recalculation is forced only when the path is INVALID, not when the planner
            // just asked for validation.
            IPath allegedPath = d_planner.getPath(kb, agent, status == PathStatus.INVALID);
            // null means path couldn't be generated
            if (allegedPath != d_steerPath) {
                startSteering(kb, agent, allegedPath, me.radius);
            }
            if (allegedPath == null) {
                throw LostException.INSTANCE;
            }
        }
    }

    /**
     * Returns the edges of this tri that are in the goal edge list.
     */
    private static List<WingedEdge> getGoalEdges(Tri tri, List<WingedEdge> goalEdges) {
        List<WingedEdge> result = Arrays.asList(tri.eu[0].wedge, tri.eu[1].wedge, tri.eu[2].wedge);
        result.retainAll(goalEdges);

        return result;
    }

    /**
     * Tries to head to the next seek if it's appropriate to do so. Otherwise,
     * sets the current visible seek and updates the visibility state.
     *
     * @param kb
     *            The KB.
     * @param agent
     *            The agent.
     */
    private void updateSeek(KB kb, OccAgent agent) {
        if (d_steerPath == null) {
            return;
        }

        // testNextSeek also refreshes the current seek point. On a switch the next seek becomes
        // current, updated from the agent's location.
        if (testNextSeek(kb, agent)) {
            setSeek(kb, agent.getLoc(), d_nextSeekIx, d_nextSeek);
        }

        // Debug output of the seek points.
        if (!kb.getProps().isNull()) {
            // The occupant is locked while its debug points are written. A seek that is not
            // visible is recorded as null.
            synchronized (agent.getOcc()) {
                Point3d dbg_seek = null;
                if (d_seek.isVisible()) {
                    dbg_seek = d_seek.getSeekPt().p;
                }
                kb.getProps().setDbg(agent.getOcc(), "pt_seek", dbg_seek);
                Point3d dbg_nextSeek = null;
                if (d_nextSeek.isVisible()) {
                    dbg_nextSeek = d_nextSeek.getSeekPt().p;
                }
                kb.getProps().setDbg(agent.getOcc(), "pt_nextseek", dbg_nextSeek);
            }
        }
    }

    private static boolean normalizeSafe(Vector3d v) {
        return Util.safeNormalize(v, 1e-09) > 0;
    }

    private static double signum(double value, double eps) {
        if (theUtil.eq0(value, eps)) {
            return 0.0;
        }
        if (value > 0.0) {
            return 1.0;
        }
        return -1.0;
    }

    /**
     * Updates the current seek point and returns whether the agent should switch
     * over to the next seek. If not, the visibility of the current seek is
     * updated.
     */
    private boolean testNextSeek(KB kb, OccAgent agent) {
        Mesh mesh = kb.getMesh();

        TriPoint agentPosInTri = agent.getLoc();
        d_seek.updateSeekPt(agentPosInTri, d_minWallDist, mesh);

        if (d_nextSeek == d_seek) {
            // The last seek has nothing to switch to; only its visibility is refreshed.
            d_seek.updateVisibility(agentPosInTri, 0, mesh);
            return false;
        }

        Point3d p0 = d_prevSeekPos, p1 = d_seek.getSeekPt().p, p2 = d_nextSeek.getSeekPt().p;
        Vector3d v12 = Util3D.vector(p1, p2);
        if (!normalizeSafe(v12)) {
            // Next seek on top of the current seek.
            return true;
        }

        final boolean RESULT;

        // Check if next seek is in front of this plane.
        Vector3d v01 = Util3D.vector(p0, p1);
        if (!normalizeSafe(v01)) {
            // Prev position is within epsilon of the current position.
            RESULT = true;
        } else {
            Vector3d axis = Util3D.cross(v12, GeomConstants.VEC3D_ZPOS);
            double zdot = v01.dot(axis);
            // Prev→seek is parallel to seek→next in plan view, so there is no corner to wait for.
            if (theUtil.eq0(zdot, 1e-06)) {
                // Seek and next seek are in exactly the same direction from the
                // previous position.
                RESULT = true;
            } else {
                if (zdot < 0) {
                    axis.negate();
                }
                Plane3d testPlane = new Plane3d(axis, p1);
                double dot = testPlane.dot(agent.getPos());

                if (theUtil.ge0(dot, 1e-06)) {
                    RESULT = true;
                } else {
                    RESULT = false;
                }
            } // Seek, next seek, and prev not in same direction.
        } // Eq prev.

        // On a switch, setSeek refreshes visibility, so it is done here only when the agent stays
        // on the current seek.
        if (RESULT) {
            return RESULT;
        } else {
            // Since we're not having a new seek generated, it may still become
            // invisible due to a mesh change and this will need to re-plan.
            d_seek.updateVisibility(agentPosInTri, 0 /*
                                                     * We already know the agent
                                                     * is on their correct pos
                                                     * in the triangle.
                                                     */, mesh);
            return RESULT;
        }
    }

    private static Point2d p2d(IPathSeek seek) {
        TriPoint pt = seek.getSeekPt();
        return new Point2d(pt.p.x, pt.p.y);
    }

    /**
     * Makes the given seek (or the one at the index) current and picks the next
     * seek by pruning the path from that index.
     *
     * @param pos
     *            The position used to update the new seek.
     */
    private void setSeek(KB kb, TriPoint pos, int nextSeekIx, IPathSeek nextSeek) {
        // Uses the given seek if there is one, otherwise the path point at the index. The previous
        // seek's point becomes d_prevSeekPos; with no previous seek, pos is used.
        IPathSeek newSeek = nextSeek != null ? nextSeek : getSeekForIx(nextSeekIx);
        final int prunedIx;
        final IPathSeek newNextSeek;
        // The last point has no successor, so it is its own next seek. testNextSeek and the
        // distance walks rely on this being the same object.
        if (nextSeekIx == d_steerPath.getNumPoints(false) - 1) {
            prunedIx = nextSeekIx;
            newNextSeek = newSeek;
        } else {
            prunedIx = PathGen.prunePoints(kb, d_steerPath, nextSeekIx);
            newNextSeek = getSeekForIx(prunedIx);
        }

        d_prevSeekPos = d_seek != null ? d_seek.getSeekPt().p : pos.p;
        d_seek = newSeek;
        assert d_seek != null;

        d_nextSeekIx = prunedIx;
        d_nextSeek = newNextSeek;

        d_seek.updateSeekPt(pos, 0f, kb.getMesh());
        d_seek.updateVisibility(pos, 0f, kb.getMesh());
    }

    private IPathSeek getSeekForIx(int pathIx) {
        return d_steerPath.pointAt(pathIx);
    }

    /**
     * Returns a copy of the point offset by the vector.
     */
    private static Point3d ptProj(Point3d p1, Vector3d vel) {
        Point3d off = new Point3d(p1);
        off.add(vel);

        return off;
    }

    //
    // PATH PLANNING:
    //
    private enum PathStatus {
        /**
         * Invalid until a path has been generated.
         */
        INVALID,
        NEEDS_VALIDATION, VALID
    };

    private enum NextSeekResult {
        NEED_NEW_PATH, SEEK_TO_NEXT, SEEK_TO_CURR
    }

    /**
     * Returns whether the current path is invalid, needs validation by the
     * planner, or is valid.
     */
    private PathStatus getPathStatus(KB kb, OccAgent agent) {
        if (d_steerPath == null) {
            return PathStatus.INVALID;
        }

        if (d_planner.needsNewPath(kb, agent, d_lastPathStartTime)) {
            return PathStatus.NEEDS_VALIDATION;
        }

        // If less than a certain amount of time has passed, the path is kept.
        if (kb.getCurrentSimTime() - d_lastPathStartTime < MIN_PATH_RECALC_TIME) {
            return PathStatus.VALID;
        }

        // A definite rule that requires a recomputation.
        if (!d_seek.isVisible()) {
            return PathStatus.INVALID;
        }

        return PathStatus.VALID;
    }

    private double getPathDeviationSq(Point3d curPos, TriPoint posInTri) {
        Point3d seekPt = d_seek.getSeekPt().p;
        Point3d seekProj = posInTri.tri.plane.project(seekPt);
        Point3d posProj = posInTri.tri.plane.project(curPos);
        final Point3d proj;
        if (posProj.epsilonEquals(seekProj, 1e-06)) {
            proj = curPos;
        } else {
            proj = Inter.nearPointOnLineSeg(posInTri.p, posProj, seekProj);
        }

        return posInTri.p.distanceSquared(proj);
    }
}
