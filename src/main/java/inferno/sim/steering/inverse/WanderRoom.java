/*
 * Keeps an agent wandering inside a set of rooms while steering it away from the doors of the room
 * it is in. When the agent's current node is outside the set, a Seek is built from the backup path
 * planner and every ISeekCalc call is passed to it; the mode is switched only in
 * generateSeekCurve. Inside the set, init splits the node's door areas by whether they contain the
 * agent, getSeekDirs ranks sampled directions by a cost drawn from those areas, and getCost looks
 * that cost up again for a candidate direction. getCost reads d_dirCosts, so it reflects the
 * latest getSeekDirs call.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class WanderRoom implements ISeekCalc, Serializable
{
    static final long serialVersionUID = 1L;
    
    /**
     * Rooms the agent should stay in; whether they contain the agent's current node decides
     * between wandering and backup seeking.
     */
    private final Collection<ANode> d_rooms;
    /**
     * Heading that directions are sampled around; taken from the agent's facing on the first
     * wandering getSeekDirs call.
     */
    private Vector3d d_travelDir;
    /**
     * Sample directions paired with their cost, sorted from cheapest; null when the node has no
     * door areas, which makes getCost return zero cost.
     */
    private Pair<Vector3d,Double>[] d_dirCosts;
    
    private final IPathPlanner d_backupPathPlanner;
    private Seek d_backupSeek;  // if this isn't null we are not in target room
    /**
     * Door areas of the current node, split by init into those whose circle contains the agent and
     * those that do not.
     */
    private final List<DoorArea> d_inAreas, d_outAreas;
    
    public WanderRoom(Collection<ANode> rooms, IPathPlanner backupPathPlanner)
    {
        d_rooms = rooms;
        d_backupPathPlanner = backupPathPlanner;
        d_backupSeek = null;
        
        d_inAreas = new ArrayList<DoorArea>();
        d_outAreas = new ArrayList<DoorArea>();
    }
    
    @Override
    public void doorCrossed(double simTime, OccAgent oa, DoorQueue doorQueue)
    {
        if (d_backupSeek != null)
            d_backupSeek.doorCrossed(simTime, oa, doorQueue);
    }
    
    @Override
    public PathFollow getPathFollow(OccAgent oa)
    {
        return d_backupSeek != null ? d_backupSeek.getPathFollow(oa) : null;
    }
    
    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
    {
        ANode curNode = oa.getOcc().curNode;
        boolean inTargetRoom = d_rooms.contains(curNode);
        
        // A Seek is created once on leaving the rooms and kept while outside, so its path state
        // survives across steps; it is dropped as soon as the agent is back in a target room.
        if (!inTargetRoom && d_backupSeek == null)
            d_backupSeek = new Seek(kb, oa, d_backupPathPlanner, false);
        else if (inTargetRoom && d_backupSeek != null)
            d_backupSeek = null;
        
        if (d_backupSeek != null)
            return d_backupSeek.generateSeekCurve(kb, oa);
        
        // Ray one unit long along the agent's facing; wandering builds its curve from this, but
        // getSeekDirs ignores the curve.
        LineSeg3D ray = new LineSeg3D(oa.getPos(), 
            Util3D.add(oa.getPos(), oa.getDirFacing()));
        return Util.generateSeekCurve(kb, oa, ray, 
            EdgeFilters.rejectAllDangerous(oa.getOcc().obeyOnewayDoors));
    }
    
    @Override
    public void init(KB kb, OccInfo ocb, IParametric3D curve)
    {
        if (d_backupSeek != null)
            d_backupSeek.init(kb, ocb, curve);
        else
        {
            ANode curNode = ocb.oa.getOcc().curNode;
            // The lists are reused, so they must be emptied before the areas of the current node
            // are sorted into them.
            d_inAreas.clear();
            d_outAreas.clear();
            List<DoorArea> areas = getDoorAreas(curNode, ocb.oa);
            for (DoorArea area : areas)
            {
                if (area.contains(ocb.oa))
                    d_inAreas.add(area);
                else
                    d_outAreas.add(area);
            }
        }
    }
    
    @Override
    public boolean isSeeking(KB kb, OccInfo ocb, SeekCurve c)
    {
        if (d_backupSeek != null)
            return d_backupSeek.isSeeking(kb, ocb, c);
        // While wandering, the agent counts as seeking only while it stands inside some door area.
        return !d_inAreas.isEmpty();
    }
    
    @Override
    public Separation getSeparation(KB kb, OccAgent oa)
    {
        if (d_backupSeek != null)
            return d_backupSeek.getSeparation(kb, oa);
        return !d_inAreas.isEmpty() 
            ? new Separation(false, thunderheadeng.geometry.Util.inchesToMeters(1)) 
            : new Separation(kb, oa, true);
    }
    
    @Override
    public double getSensingFOV(KB kb, OccAgent oa)
    {
        // A full circle, so a wandering agent senses in every direction.
        return d_backupSeek != null 
            ? d_backupSeek.getSensingFOV(kb, oa) 
            : Math.PI * 2;
    }
    
    @Override
    public Vector3d[] getSeekDirs(KB kb, OccInfo ocb, SeekInfo curveInfo, Separation separation)
    {
        if (d_backupSeek != null)
            return d_backupSeek.getSeekDirs(kb, ocb, curveInfo, separation);
        
        // Don't care about curve, only do straightish samples.
        double[] angles = new double[]{0, Double.NaN, Math.toRadians(-45.0), 
            Math.toRadians(45.0), Math.toRadians(-90.0), Math.toRadians(90.0), Math.toRadians(-135.0), 
            Math.toRadians(135.0), Math.toRadians(180.0)};
        if (d_travelDir == null)
            d_travelDir = ocb.oa.getDirFacing();
        // Samples follow the angle order: straight ahead, then left and right pairs at 45, 90 and
        // 135 degrees, then straight back.
        Vector3d[] sampleDirs = InvSteerUtil.generateSampleDirs(kb, ocb.oa, 
            d_travelDir, angles);
        // Reset every call so a stale ranking is never used once the node has no door areas.
        d_dirCosts = null; // costs of this position only
        
        // Collections.sort is stable, so directions with equal cost keep their angle order and
        // straighter ones stay first.
        if (!d_inAreas.isEmpty() || !d_outAreas.isEmpty())
        {   
            // calculate in and out cost for each sample dir
            List<Pair<Vector3d,Double>> dirCosts = getDirCosts(kb, ocb, 
                d_inAreas, d_outAreas, sampleDirs);
            
            // sort by dirCost and copy into result array
            Collections.sort(dirCosts, new Comparator<Pair<Vector3d,Double>>()
            {
                @Override
                public int compare(Pair<Vector3d,Double> p1, Pair<Vector3d,Double> p2)
                {
                    return p1.v2.compareTo(p2.v2);
                }
            });
            d_dirCosts = dirCosts.toArray(new Pair[dirCosts.size()]);
            // The returned directions are rebuilt in cost order, cheapest first.
            sampleDirs = new Vector3d[dirCosts.size()];
            for (int i = 0; i < dirCosts.size(); ++i)
                sampleDirs[i] = dirCosts.get(i).v1;
        }
        
        return sampleDirs;
    }
    
    /**
     * Computes the inputs shared by all directions once, then one cost per sample direction in the
     * same order.
     */
    private List<Pair<Vector3d,Double>> getDirCosts(
        KB kb, OccInfo ocb, 
        List<DoorArea> inAreas, List<DoorArea> outAreas, 
        Vector3d[] sampleDirs)
    {
        OccAgent oa = ocb.oa;
        
        Point2d agPos2D = to2d(oa.getPos());
        
        // out cost is a linear interpolation between 0 at the max start
        // stop distance and 1 at the current stopping distance
        
        final double out_stopDist, out_maxStartStopDist;
        // With no out areas both distances are unused, since getDirCost's loop over outAreas does
        // not run.
        if (outAreas.isEmpty())
            out_stopDist = out_maxStartStopDist = 0;
        else
        {
            // Stopping distance at the current speed and at the maximum speed, using the same
            // deceleration.
            double accel = oa.getMaxStopAccel(kb);
            out_stopDist = OccAgent.calcStopDist(oa.getVel().length(), accel);
            out_maxStartStopDist = OccAgent.calcStopDist(ocb.cache.maxVel, accel);
        }
        
        // check if the agent is within its radius of each door it is in
        BitSet closeToDoor = null;
        // Left null when there are no in areas; getDirCost reads it only inside its loop over
        // inAreas, which then does not run.
        if (!inAreas.isEmpty())
        {
            double r = oa.getRadius(), rsq = r * r;
            closeToDoor = new BitSet(inAreas.size());
            for (int i = 0; i < inAreas.size(); ++i)
            {
                DoorArea area = inAreas.get(i);
                Point3d fromPt = area.door.base.n1.p, toPt = area.door.base.n2.p;
                double dSqToDoor = Inter2D.distSqToNearestPtOnLineSeg(
                    fromPt.x, fromPt.y, toPt.x, toPt.y, 
                    agPos2D.x, agPos2D.y);
                // Squared distances are compared to avoid a root; e.g. radius 0.3 gives rsq 0.09,
                // and a door 0.25 away (0.0625) counts as close.
                closeToDoor.set(i, dSqToDoor <= rsq);
            }
        }
        
        List<Pair<Vector3d,Double>> dirCosts = new ArrayList<Pair<Vector3d,Double>>();
        for (Vector3d dir : sampleDirs)
        {
            double dirCost = getDirCost(kb, ocb, inAreas, outAreas, dir, 
                agPos2D, closeToDoor, out_stopDist, out_maxStartStopDist);
            dirCosts.add(new Pair(dir, dirCost));
        }
        return dirCosts;
    }
    
    /**
     * The result is the largest of the per-area costs, starting from 0, except that crossing a
     * door returns 1 at once.
     */
    private double getDirCost(KB kb, OccInfo ocb, 
        List<DoorArea> inAreas, List<DoorArea> outAreas, 
        Vector3d dir, Point2d agPos2D, BitSet closeToDoor, 
        double out_stopDist, double out_maxStartStopDist)
    {
        // Stopping costs nothing outside door areas and 0.5 inside one.
        if (dir == null) // stop
            return inAreas.isEmpty() ? 0 : .5;
        
        // Flattened and normalized so the dot product with inDir is the cosine of the angle
        // between them.
        Vector2d dir2D = new Vector2d(dir.x, dir.y);
        dir2D.normalize();
        
        double dirCost = 0;
        for (int i = 0; i < inAreas.size(); ++i)
        {
            DoorArea area = inAreas.get(i);
            double areaCost;
            if (closeToDoor.get(i)) // based on direction relative to the door
            {
                // The dot is 1 along inDir, 0 across it and -1 against it; the cost is one minus
                // that value after clampCost.
                double dot = dir2D.x * area.inDir.x + dir2D.y * area.inDir.y;
                areaCost = 1 - InvSteerUtil.clampCost(dot);
            }
            else // circle based, 0 at edge circle, scale to 1 at extended radius
            {
                // Intersection parameters along the heading; isect[1] is the far point where the
                // ray leaves the circle, and a miss or a circle behind the agent adds no cost.
                double[] isect = Inter2D.lineCircleIsect(
                    agPos2D.x, agPos2D.y, dir2D.x, dir2D.y, 
                    area.center.x, area.center.y, area.radius, 1e-6);
                if (isect == null || isect[1] <= 0)
                    continue;

                // The agent is inside this circle, so the entry point lies behind it.
                assert isect[0] < 0;
                // Heading against inDir: if the path to where the ray leaves the circle crosses
                // the door segment, the direction gets the full cost of 1 regardless of other
                // areas.
                if (dir2D.dot(area.inDir) < 0) // don't over-avoid the door!!
                {
                    // check if we cross through door in this dir
                    Point2d ptAhead = Util2D.linePoint(agPos2D, dir2D, isect[1]);
                    Point3d dn1 = area.door.base.n1.p, dn2 = area.door.base.n2.p;
                    if (Inter2D.isectLinesegLineseg(
                        agPos2D, ptAhead, to2d(dn1), to2d(dn2), 1e-6) != null)  // moving through the door
                        return 1;
                }

                // normal circle check
                double d = agPos2D.distance(area.center);
                // Cost grows from 0 when the exit distance equals the shortest way out (radius
                // minus d) to 1 at twice the radius; e.g. radius 1 and d 0.5: heading straight out
                // exits at 0.5 for cost 0, heading through the center exits at 1.5 for
                // (1.5-0.5)/(2-0.5) ≈ 0.67.
                areaCost = InvSteerUtil.clampCost(KnownFuncs.linInterp(
                    area.radius - d, 
                    0, area.radius * 2, 1, isect[1]));
            }
            
            if (areaCost > dirCost)
                dirCost = areaCost;
        }
        
        // now figure out out cost from the stop distances
        for (DoorArea area : outAreas)
        {
            // The agent is outside these circles, so isect[0] is the distance ahead to where the
            // ray enters one.
            double[] isect = Inter2D.lineCircleIsect(
                agPos2D.x, agPos2D.y, dir2D.x, dir2D.y, 
                area.center.x, area.center.y, area.radius, 1e-6);
            if (isect == null || isect[1] <= 0)
                continue;

            assert isect[0] >= 0;
            
            // cost 0 at maxStartStopDist, linterp to 1 at stopDist
            double cost = InvSteerUtil.clampCost(KnownFuncs.linInterp(
                out_maxStartStopDist, 0, out_stopDist, 1, isect[0]));
            if (cost > dirCost)
                dirCost = cost;
        }
        
        return dirCost;
    }    

    @Override
    public boolean isDirectionAllowed(KB kb, OccAgent oa, 
        Vector3d seekDir, Vector3d newDir)
    {
        // Wandering puts no limit on which directions may be chosen.
        if (d_backupSeek != null)
            return d_backupSeek.isDirectionAllowed(kb, oa, seekDir, newDir);
        return true;
    }

    @Override
    public double[] getCost(KB kb, OccInfo ocb, Senses senses, SeekInfo si, 
        Vector3d seekDir, Vector3d dir)
    {
        if (d_backupSeek != null)
            return d_backupSeek.getCost(kb, ocb, senses, si, seekDir, dir);
        // The returned pair is the cost and the maximum speed; with no ranking every direction
        // costs zero.
        if (d_dirCosts == null)
            return new double[]{ 0, ocb.cache.maxVel };
        
        Pair<Vector3d,Double> bestDirCost = null;
        double bestDot = -Double.MAX_VALUE;
        // A null direction matches the stored null entry directly; any other direction takes the
        // cost of the stored sample it points most nearly along.
        for (Pair<Vector3d,Double> dirCost : d_dirCosts)
        {
            if (dirCost.v1 == null && dir == null)
                return new double[]{ dirCost.v2, ocb.cache.maxVel };
            if (dirCost.v1 != null && dir != null)
            {
                double dot = dirCost.v1.dot(dir);
                if (dot > bestDot)
                {
                    bestDot = dot;
                    bestDirCost = dirCost;
                }
            }
        }
        
        return new double[]{ bestDirCost.v2, ocb.cache.maxVel };
    }

    private static Point2d to2d(Point3d pt)
    {
        return new Point2d(pt.x, pt.y);
    }
    
    /**
     * Circle around a door's midpoint inside which directions are rated against that door.
     */
    public static class DoorArea implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        public final WingedEdge door;
        public final Point2d center;
        public final double radius;
        
        // unit normal of the door, used to rate directions near it
        public final Vector2d inDir;
        
        public DoorArea(WingedEdge door, Point2d center, double radius, Vector2d inDir)
        {
            this.door = door;
            this.center = center;
            this.radius = radius;
            this.inDir = inDir;
        }
        
        public boolean contains(OccAgent oa)
        {
            // Containment is tested in the plane only, ignoring height.
            double dx = center.x - oa.getPos().x, dy = center.y - oa.getPos().y;
            double dsq = dx*dx + dy*dy;
            return dsq <= (radius * radius);
        }
    }
    
    /**
     * returns a list of DoorAreas for doors on node we want to avoid
     */
    public static List<DoorArea> getDoorAreas(ANode n, OccAgent oa)
    {
        List<DoorArea> dias = new ArrayList<DoorArea>(n.getDoorEdges().size());
        for (WingedEdge e : n.getDoorEdges())
            if (isAvoidDoor(e, n))
                dias.add(getDoorArea(n, e, oa));
        return dias;
    }
    
    /**
     * Skips exits, doors whose node is closed, and edges that do not touch n or have the same node
     * on both sides.
     */
    private static boolean isAvoidDoor(WingedEdge e, ANode n)
    {
        if (e.isExit() || e.data.node.isClosed())
            return false;
        ANode f1 = e.getNode1(), f2 = e.getNode2();
        return (f1 == n || f2 == n) && f1 != f2;
    }
    
    private static DoorArea getDoorArea(ANode n, WingedEdge e, OccAgent oa)
    {
        // compute door dir & normal
        Vector3d dir = e.getNode1() == n
            ? Util3D.vector(e.base.n1.p, e.base.n2.p)
            : Util3D.vector(e.base.n2.p, e.base.n1.p);
        
        // door dir rotated 90 degrees in the plane
        Vector2d inDir = new Vector2d(-dir.y, dir.x);
        inDir.normalize();

        // Half the door length plus comfort distance and collision radius; e.g. a 1 m door with
        // 0.5 and 0.25 gives a radius of 1.25.
        double radius = .5 * Math.sqrt(lengthSq2d(e))
            + (oa.getOcc().comfortDist + oa.getCollisionRadius());
            
        return new DoorArea(e, getMidPoint2d(e), radius, inDir);
    }

    /**
     * Length measured in the plane only, ignoring height.
     */
    private static double lengthSq2d(WingedEdge e)
    {
        double dx = e.base.n1.p.x - e.base.n2.p.x;
        double dy = e.base.n1.p.y - e.base.n2.p.y;
        return dx*dx + dy*dy;
    }
    
    private static Point2d getMidPoint2d(WingedEdge e)
    {
        return new Point2d(
            (e.base.n1.p.x + e.base.n2.p.x) * .5, 
            (e.base.n1.p.y + e.base.n2.p.y) * .5);
    }
}
