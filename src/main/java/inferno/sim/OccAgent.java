package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.ElevatorLevel;
import inferno.data2.IIdentifiable;
import inferno.data2.Mesh;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.PathSpeedHistory;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IIdleGoal;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitForeverGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.ai.DefaultAiCore;
import inferno.sim.ai.IAiCore;
import inferno.sim.ai.LostAiCore;
import inferno.sim.ai.ReqAssistedByAiCore;
import inferno.sim.ai.SevereInjuryAiCore;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * A system for agent (human) pathfinding and movement within the mesh.
 * <p>
 * The OccAgent class controls human movement within an {@link inferno.sim.ai.IAiCore IAiCore}
 * framework and a physical mesh and geometry layer.
 */
public class OccAgent
    implements Serializable, IIdentifiable, IAgent
{
    static final long serialVersionUID = 1L;

    /** controls whether or not the fundamental diagram velocity modifer is applied */
    public final static boolean USE_FUNDAMENTAL_DIAGRAM = false;
    public final static double MIN_COMFORT = 0.01;

    /** controls whether the accel should be interpreted as component or total */
    public final static boolean USE_COMPONENT_ACCEL = false;

    /** default behavior of how the occ moves and avoids walls. */
    public static final IUpdator DEFAULT_UPDATOR = new DefaultUpdator();

    /** cross-interface tolerance, in meters */
    public static final double DIST_TO_WALL_TOL = 1e-3;

    /** plane with normal vector (0,0,1) for projection calculations */
    private static final Plane3d Z_PLANE = new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, 0));

    /** threshold for flat travel considerations */
    private static final double FLAT_SLOPE_TOL = Math.tan(Math.toRadians(10.0));

    private final Occupant d_occ;

    /**
     * A negative value means no goal has been started yet.
     */
    int d_goalIndex; // index into d_occ.goal of the current goal
    private IAiCore d_aiCore;       // strategic moves & AI requests & long range pathfinding
    /**
     * While this is non-null it replaces the current goal with WaitForeverGoal and supplies
     * progress notes. It is set by init() or by update() from the packet.
     */
    private IAiCore d_lostAiCore;   // fallback core used when the main core cannot move the agent

    private Steer d_lastSteer = null; // last result received back from movement system
    private IParametric3D d_seekCurve;
    private OccAgent d_occHit;
    private final PathSpeedHistory d_pathSpeedHistory;
    private double d_dtModified = 0;
    /**
     * This is drawn once in [0,1) from a Random seeded with rseed plus a fixed offset. It
     * therefore differs from the draw init() takes from Random(rseed).
     */
    public double d_realTimeModifier = 1.; // give random real-time updates between [start, start+period)

    private boolean d_selected = false; // selection / gis

    // TODO relations container should be refactored into something extensible and generic
    private Map<Class, IRelation> d_relations; // IRelation subclass -> IRelation obj

    /** doors passed through that the agent has not yet cleared */
    private List<ANode> d_nonClearedDoors;

    /**
     * reference to the next location update, or null. The job of movement AI is to recalculate the
     * occupant state and cache the results for later updating. This is because all occupants must
     * be calculated before any occupants can be updated.
     */
    private UpdatePacket d_nextLoc;

    private OccStats.PerAgentData d_stats;

    private IUpdator d_updator; // override the default movement tasks

    public OccAgent( Param param, Occupant o )
    {
        assert o != null;
        d_occ = o;

        d_updator = DEFAULT_UPDATOR;

        d_seekCurve = null;

        d_pathSpeedHistory = new
            PathSpeedHistory( param.max_pathspeed_history, param.pathspeed_history_freq );
        // Gives the history a zero-speed sample at time 0 before any average is taken.
        d_pathSpeedHistory.record( 0, 0.0 );

        // This is called before any AI core exists. That only works because queue is null, so
        // doorCrossed() is never reached.
        moveToNode( null, d_occ.tri.node, 0 );

        // get pseudorandom stagger factor to spread out real time updates as tasks execute
        d_realTimeModifier =
            new Random( d_occ.rseed + 154134165521572644L ).nextDouble();

        // start at the beginning of the goal array
        d_goalIndex = 0;

        if ( o.reqAssistedBy )
        {
            setAiCore( new ReqAssistedByAiCore() );
        }
        else
        {
            setAiCore( new DefaultAiCore() );
        }

        // The shared empty map cannot be written to. addRelation() swaps in a HashMap before the
        // first put, and removeRelation() swaps the empty map back once the HashMap is emptied.
        d_relations = Collections.EMPTY_MAP;
        d_nonClearedDoors = new ArrayList<ANode>( 1 );

        d_stats = new OccStats.PerAgentData();
    }

    // Fundamental Methods

    public IUpdator getUpdator(){ return d_updator; }
    public void setUpdator( IUpdator v ){ d_updator = v; }

    public int getGoalIx(){ return d_goalIndex; }
    public void setGoalIx( int v ){ d_goalIndex = v; }

    /** @return a unique ID associated with this occupant from the occupant entity itself */
    public int getId()
    {
        return d_occ.id;
    }

    /**
     * @param r a relation object, which will override any previous object which
     *          is a reference to the same class
     */
    public void addRelation( IRelation r )
    {
        if ( d_relations.isEmpty() )
            d_relations = new HashMap<Class, IRelation>();
        // Relations are keyed by their exact runtime class. A subclass instance is stored under
        // its own class, and adding a second one of the same class replaces the first.
        d_relations.put( r.getClass(), r );
    }

    public void removeRelation( IRelation r )
    {
        d_relations.remove( r.getClass() );
        if ( d_relations.isEmpty() )
            d_relations = Collections.EMPTY_MAP;
    }

    /**
     * @param c a class that implements the IRelation interface
     * @return an active IRelation object that shares its RTTI class, or null
     */
    public IRelation getRelation( Class c )
    {
        return d_relations.get( c );
    }

    /**
     * @return a read-only collection of all active relationship objects that this occ is tracking
     */
    public Collection<IRelation> getRelations()
    {
        return d_relations.values();
    }

    public IAiCore getAiCore(){ return d_aiCore; }
    public void setAiCore( IAiCore v ){ d_aiCore = v; }

    // Goals

    /**
     * @return a reference to the occ's current goal, a point goal at the current location if the
     *         goal index is negative, or a wait-forever goal if the occ is lost
     */
    public IGoal getCurrentGoal()
    {
        // behave like a new goal on the current location in the case that we haven't started moving yet
        if ( d_goalIndex < 0 )
        {
            // The negative index is checked before the lost state, so an agent that has not
            // started gets a point goal even when lost.
            return new PointGoal( getLoc(), 0.5 );
        }
        // Always act as if we have just been dropped at the current location with no goal.
        else if ( d_lostAiCore != null )
        {
            return WaitForeverGoal.INSTANCE;
        }

        return d_occ.goal.get( d_goalIndex );
    }

    /**
     * @return the latest seek goal at or before the current goal, or a point goal at the current
     *         location if there is none
     */
    public ISeekGoal getCurrentSeekGoal()
    {
        // see if there's a seek goal available
        for ( int i = d_goalIndex; i >= 0; --i )
        {
            // The search includes the current goal. With a negative index the loop never runs.
            final IGoal g = d_occ.goal.get( i );
            if ( g instanceof ISeekGoal )
                return (ISeekGoal)g;
        }

        // at startup, haven't navigated to first goal yet - return a default valid goal
        return new PointGoal( getLoc(), 0.5 );
    }

    /**
     * @param kb the knowledge base
     * @return the occupant's comfort distance
     */
    public double getComfortDist( KB kb )
    {
        return d_occ.comfortDist;
    }

     /**
     * Get the current comfort distance required for an agent to live without pushing when
     * they face a force of magnitude dist.
     */
     public double getComfortDist( double dist, double mass )
     {
     
         // stairs use their own speed constant
         Tri tri = d_occ.tri;
         // k is a speed constant in m/s. Stairs take theirs from the stair slope, and the flat
         // value is used whenever the occupant has no triangle.
         double k;
         
         if ( tri != null && tri.terrain.isStair() )
         {   
             k = KnownFuncs.kForStairs(tri.node.stairData.getSlope());
         }
         else
         {
            k = 1.40; // m/s
         }
         
         // have to set an upper limit on force because some effective forces are approaching zero
         // precision issues make this go to NaN below zero. 
         double upperLimit = 0.85; 
        
        double c_eff;
        // Capping dist at 0.85k keeps k - dist at no less than 0.15k, so the denominator never
        // reaches zero or goes negative.
        if (dist > upperLimit*k) dist = upperLimit*k;
        
         c_eff = 0.0665*k / (k - dist);
    
         // Worked example on the flat (k = 1.40): dist = 0 gives c_eff = 0.0665 and sqrt ≈ 0.258.
         // With radius 0.2 the result is 2 * 0.058 = 0.116. At the cap, c_eff = 0.0665 / 0.15 ≈
         // 0.443 and sqrt ≈ 0.666, giving 0.932. A radius above sqrt(c_eff) drops to MIN_COMFORT.
         double r_eff = 2.0 * (Math.sqrt( c_eff ) - d_occ.radius );
         if ( r_eff < MIN_COMFORT )
         {
             r_eff = MIN_COMFORT;
         }  
    
         return r_eff;
     }    

    /**
     * @return a reference to the occ's previous seek goal, or a point goal at the initial
     *         location if there is none
     */
    public ISeekGoal getPreviousSeekGoal()
    {
        // get the previous seek goal
        int skipCount = 0;
        for ( int i = d_goalIndex; i >= 0; --i )
        {
            final IGoal g = d_occ.goal.get( i );
            // skipCount only advances on seek goals. The first one found is the current seek goal
            // and is skipped, and the second is returned.
            if ( g instanceof ISeekGoal && ( skipCount++ == 1 ) )
                return (ISeekGoal)g;
        }

        // at startup, where the initial location is the first seek goal, return a PointGoal
        return new PointGoal( d_occ.initLoc, 0.5 );
    }

    /**
     * @param kb the knowledge base which is applied to current goal
     * @return a notation that will be used in a later progress check
     */
    public IProgressNote getProgress( KB kb )
    {
        IProgressNote n;
        // The lost core's note takes precedence. Wrapping it with the goal index lets goal changes
        // count as progress.
        if ( d_lostAiCore != null )
            n = d_lostAiCore.getProgress( kb, this );
        else
            n = d_aiCore.getProgress( kb, this );
        return new OccProgressNote( d_goalIndex, n );
    }

    /**
     * @return a string representation of the agent
     */
    public String toString()
    {
        return "[OccAgent] " + d_occ.name + ": " + d_occ.loc;
    }

    // Selection

    public void setSelected( boolean val ){ d_selected = val; }
    public boolean isSelected(){ return d_selected; }

    // Public / Query Methods

    public Occupant getOcc(){ return d_occ; }
    public float getMass(){ return d_occ.mass; }
    public double getRadius(){ return d_occ.radius; }
    public double getCollisionRadius(){ return d_occ.getCollisionRadius(); }
    public Vector3d getVel(){ return d_occ.vel; }
    public TriPoint getLoc(){ return new TriPoint( d_occ.tri, d_occ.loc ); }
    public Point3d getPos(){ return d_occ.loc; }
    public Vector3d getDirFacing(){ return d_occ.orient; }

    /** @return true if the goal has been reached, false otherwise */
    public boolean isDone() { return d_occ.isDone(); }

    public double dtModified(){ return d_dtModified; }

    /**
     * get the maximum velocity which this agent can travel at in its current triangle.
     *
     * @param kb the knowledge base
     * @param occ the occ
     * @return the maximum velocity
     */
    public static double getMaxVel( KB kb, Occupant occ )
    {
        return KnownFuncs.getSpeedInTri(
            occ.maxVel,
            occ.walkOnMovingTerrain,
            kb.getParams().sfpe_vel_factor_min,
            occ.tri, 0 );
    }

    /**
     * @param kb the knowledge base
     * @return the time it theoretically takes to go from rest to maximum velocity and vice versa,
     *         assuming the same time to accelerate & decelerate
     */
    public double getAccelTime( KB kb )
    {
        return kb.getParams().inertia ? ( 1./d_occ.accelFactor ) : 0;
    }

    /**
     * @param kb the knowledge base
     * @return the value of acceleration applied along the tangent to the direction of motion when
     *         moving from rest to full speed at maximum rate
     */
    public double getMaxStartAccel( KB kb )
    {
        // Reaching maxVel from rest at this rate takes 1/accelFactor seconds, matching
        // getAccelTime(). For maxVel = 1.2 and accelFactor = 2 the rate is 2.4 m/s² over 0.5 s.
        return Math.abs( d_occ.maxVel ) * d_occ.accelFactor;
    }

    /**
     * @param kb the knowledge base
     * @return the value of acceleration applied along the tangent to the direction of motion when
     *         moving from full speed to zero at maximum rate
     */
    public double getMaxStopAccel( KB kb )
    {
        final double a = d_occ.decelFactor;
        return Math.abs( d_occ.maxVel ) * a;
    }

    /**
     * @param kb the knowledge base
     * @return the value of acceleration applied to the agent whose direction is perpendicular to
     *         motion
     */
    public double getMaxRadialAccel( KB kb )
    {
        // This may only be called when USE_COMPONENT_ACCEL is true. While the constant is false,
        // any call trips this assert if assertions are enabled.
        assert USE_COMPONENT_ACCEL;

        return Math.abs( d_occ.maxVel ) * d_occ.radialAccelFactor;
    }

    /**
     * @param kb the knowledge base
     * @param window the time window in the past to average
     * @return the path speed of the occupant averaged for the last period
     */
    public double getAverageSpeedAlongPath( KB kb, double window )
    {
        return getPathSpeedHistory().getAverage( kb.getCurrentSimTime(), window );
    }

    // Calculation methods

    public static double calcStopTime( double vel, double a ){ return vel / a; }
    public static double calcSpeedupTime( double vel1, double vel2, double a )
    {
        return ( vel2 - vel1 ) / a;
    }

    /**
     * This solves d = v0*t + a*t²/2 for t, and a must be nonzero. Example: v0 = 0, a = 1, d = 2,
     * vf = 1 gives t = 2 but tMax = 1. The first 0.5 m takes 1 s and the rest is covered at vf, so
     * the total is 1 + 1.5 = 2.5 s.
     */
    public static double calcTravelTime( double v0, double vf, double a, double d )
    {
        // solve 2*a*d = vf^2 - v0^2
        final double root = Math.sqrt( v0*v0 + 2*a*d );
        final double t = Math.max( -v0 + root, -v0 - root ) / a;
        final double tMax = calcSpeedupTime( v0, vf, a );

        // if we don't get to vf by the end, include then extra time required to get there
        if ( t <= tMax )
        {
            return t;
        }
        else
        {
            final double d1 = calcDistance( v0, a, tMax );

            assert d > d1;

            return tMax + ( d - d1 )/vf;
        }
    }

    /** @return the distance required to accelerate from v0 to v1 at acceleration a */
    public static double calcVelChangeDist( final double v0, final double v1, final double a )
    {
        // The absolute value makes the result independent of whether speed rises or falls. For v0
        // = 1, v1 = 0, a = 2 it is 0.25.
        return Math.abs(( v1*v1 - v0*v0 )/( 2.0f * a ));
    }

    public static double calcStopDist( double v, double a )
    {
        return 0.5 * v * v /a;
    }

    public static double calcDistance( double v0, double a, double t )
    {
        return v0*t + 0.5*a*t*t;
    }

    public static double calcVelToStop( double d, double acc ){ return Math.sqrt( 2 * d * acc ); }
    public static double calcMaxVelToStop( double v, double acc, double d )
    {
        // Accelerating from v and then braking to 0 at the same rate within d gives vmax² = a*d +
        // v²/2. This equals calcMaxVel with vf = 0 and a0 = a1.
        return Math.sqrt( d * acc  + 0.5 * v * v  );
    }

    public static double calcMaxVel(
        double v0, double vf, double a0, double a1, double dAlong )
    {
        assert a0 != 0 && a1 != 0;

        // The peak speed comes from accelerating at a0 from v0 and then decelerating at a1 to vf
        // within dAlong. Example: v0 = vf = 0, a0 = a1 = 1, dAlong = 2 gives sqrt(2) ≈ 1.41. a0 +
        // a1 must also be nonzero.
        return Math.sqrt(
            ( 2 * dAlong * a0 * a1 + a1 * v0*v0 + a0 * vf*vf )/( a0 +  a1 ));
    }

    // IAgent API

    public PathFollow getPathFollow(){ return d_aiCore.getSteering( this ).getPathFollow( this ); }

    /** @return true if lost or the current goal is an idle goal, false otherwise */
    public boolean isWaiting(){ return ( d_lostAiCore != null || ( getCurrentGoal() instanceof IIdleGoal  )); }
    public double getPriority( KB kb ){ return d_occ.priority; }

    public void moveToNode( DoorQueue queue, ANode newNode, double t )
    {
        // we might re-enter same node, that's good to call enter() regardless of new node
        final ANode oldNode = d_occ.curNode;
        if ( oldNode != newNode )
        {
            // curNode changes before exit() and enter() run, so those callbacks already see the
            // new node.
            d_occ.curNode = newNode;

            if ( oldNode != null ) oldNode.exit( this, t );
            if ( newNode != null ) newNode.enter( this, t );

            // only call the ai core if we have to.
            if ( queue != null )
            {
                // doorCrossed() is only told about real node changes that came through a queue.
                d_aiCore.doorCrossed( t, this, queue );
            }
        }

        if ( newNode == null && oldNode != null )
        {
            // This counts only a real exit, where an occupant in a node leaves to no node.
            oldNode.incrementExitCount(); // for tracking statistics
        }
    }

    /**
     * @return true if successful, false if occ should be discarded.
     */
    public boolean init( KB kb, Param param )
    {
        // The core is initialised before the first seek curve is asked for.
        d_aiCore.init( kb, this );

        try
        {
            d_seekCurve =
                d_aiCore.getSteering( this ).generateSeekCurve( kb, this ).curve;
        }
        catch ( LostException e )
        {
            // if we can't get there, just wait.
            d_lostAiCore = getLostAiCore( kb );
            try
            {
                d_seekCurve =
                    d_lostAiCore.getSteering( this ).generateSeekCurve( kb, this ).curve;
            }
            catch ( LostException e1 )
            {
                param.out.printf( "[error] occ %s: unable to start wait forever behavior.\n", d_occ.name );
                return false;
            }
            // When lost from the start, the occupant's existing orientation is kept.
            return true;
        }

        d_occ.orient = d_seekCurve.getTangent( 0 );

        if ( d_occ.orient.lengthSquared() > 0 )
        {
            d_occ.orient.normalize();
        }
        else
        {
            // A zero start tangent gets a random horizontal heading from rseed, which is the same
            // for a given occupant on every run.
            final Vector2d d = Util2D.newRandomVec2D( new Random( d_occ.rseed ));
            d_occ.orient = new Vector3d( d.x, d.y, 0 );
        }
        // The orientation is flattened onto the z = 0 plane so it has no vertical part.
        Util.projectAlongZEq( Z_PLANE, d_occ.orient );
        return true;
    }

    /**
     * @return statistics object for this occ
     */
    public OccStats.PerAgentData getStats(){ return d_stats; }

    /**
     * Get the occ that the agent chose to avoid (for visualization only). May be null if no object
     * is being avoided.
     */
    public OccAgent getAvoidOcc()
    {
        // Prefers the first occupant avoided by the last steer, and falls back to the last
        // occupant hit.
        if ( d_lastSteer != null && d_lastSteer.avoidOccs.length > 0 )
            return d_lastSteer.avoidOccs[0];
        else
            return d_occHit; // keep for visualization
    }

    public OccAgent[] getAvoidOccs()
    {
        return ( d_lastSteer != null ) ? d_lastSteer.avoidOccs : new OccAgent[0];
    }

    public Steer getLastSteer(){ return d_lastSteer; }
    public PathSpeedHistory getPathSpeedHistory(){ return d_pathSpeedHistory; }

    /** @return true if the active agent is not moving along its seek direction, false otherwise */
    public boolean isStuck()
    {
        // Waiting, done or idle occupants are never stuck. Otherwise any speed not positive along
        // the seek direction counts.
        return !isDone()
            && !d_occ.waiting
            && !( getCurrentGoal() instanceof IIdleGoal )
            && theUtil.le0( getVel().dot( getSeekDir() ), 1e-9 );
    }

    /**
     * @return the unit direction of the seek curve at its start, used to check whether the agent
     *         is making forward progress or not
     */
    private Vector3d getSeekDir()
    {
        // This returns the shared zero constant, which callers must not modify.
        if ( d_seekCurve == null )
            return GeomConstants.VEC3D_ZERO; // defensive for unit tests
        final Vector3d v = d_seekCurve.getTangent( 0 );
        Util.safeNormalize( v, 1e-6 );
        return v;
    }

    /** @return the curve this agent seeks along */
    public IParametric3D getSeekCurve(){ return d_seekCurve; }

    /**
     * An occ will clip a boundary when a boundary is within the occ's radius.
     *
     * @return true if the occ is touching a boundary, false otherwise
     */
    public boolean clipsBoundary( KB kb )
    {
        final List<Mesh.EdgeDist> bounds = kb.getMesh().getCloseBoundaries(
            d_occ.tri, d_occ.loc, d_occ.curNode,
            d_occ.radius, Filters.acceptAll( PathChange.class ));

        // check if any boundary is close enough to clip it
        final double radiusSq = d_occ.radius * d_occ.radius;
        for ( Mesh.EdgeDist ed : bounds )
        {
            // Hits are strictly closer than the radius, within a 1e-12 tolerance on squared
            // distance.
            if ( theUtil.lt( ed.distSq, radiusSq, 1e-12 ))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This looks ahead to the occ being avoided and determines how long it would take to pass it.
     *
     * @param freeTime the estimated time that it would take for this agent to pass freely in
     *             a queue
     * @return the time that it would take this occ to pass the object in front, or
     *         1.01 times the freeTime, whichever is greater
     */
    private double getFreePassTime( KB kb, double freeTime )
    {
        // TODO periodically update the cache that has this value.
        final OccAgent avoid = getAvoidOcc();
        if ( avoid == null ) return 1.01*freeTime;

        // calculate the relative dispacement along-path
        final Vector3d seekDir = getSeekCurve().getTangent( 0 );
        seekDir.normalize();
        final double rePassDispl = 2*seekDir.dot( Util3D.vector( getPos(), avoid.getPos() ));
        if ( rePassDispl <= 0 ) return 1.01*freeTime;

        double rePassTime = 0;

        if (kb.getParams().inertia)
        {
            // rePassDispl = .5*a*t^2 from rest, solved for t
            final double a = getMaxStartAccel( kb );
            rePassTime = Math.sqrt( 2*a*rePassDispl )/a;
        }
        else if ( kb.getParams().vel_from_density )
        {
            final double velFactorMin = kb.getParams().sfpe_vel_factor_min;
            final double velSpd = KnownFuncs.getSpeedInTri(
                d_occ.maxVel,
                d_occ.walkOnMovingTerrain,
                velFactorMin,
                d_occ.tri );

            rePassTime = rePassDispl / velSpd;
        }
        else
        {
            // use the maximum velocity to find the passage time
            final double velMax = getMaxVel( kb, getOcc() );
            rePassTime = rePassDispl / velMax;
        }

        return Math.max( 1.01*freeTime, rePassTime ); // fudge factor for so that we're not perfect
    }

    @Override
    public void preMove( KB kb, Param param, double dt )
    {
        // A queued occupant computes no move, so d_nextLoc stays null and update() does nothing
        // for it.
        if ( d_occ.waiting )
            return;

        assert !isDone();

        try
        {
            // Force idle for all agents except those whose goal is a ControlledOccGoal.
            if ( kb.getForceIdle() && !( getCurrentGoal() instanceof ControlledOccGoal ))
                throw new LostException();

            // The main core is tried again every step, even while lost.
            final SeekCurve seekCurve =
                d_aiCore.getSteering( this ).generateSeekCurve( kb, this );

            final Steer steer = steer( kb, param, dt, seekCurve );

            // the new position will be calculated according to the occupant's movement model
            d_nextLoc = d_updator.calcUpdate( kb, param, dt, this, steer, seekCurve );
        }
        catch ( LostException e )
        {
            // fall back to the lost behavior
            final IAiCore lostAiCore = getLostAiCore( kb );
            try
            {
                final SeekCurve seekCurve =
                    lostAiCore.getSteering( this ).generateSeekCurve( kb, this );

                final Steer steer =
                    steer( kb, param, dt, lostAiCore, seekCurve );

                // Tagging the packet makes update() install this core. A normal packet leaves it
                // null, which clears the lost state again.
                d_nextLoc = d_updator.calcUpdate( kb, param, dt, this, steer, seekCurve );

                // this occ will wait forever.
                d_nextLoc.lostAiCore = lostAiCore;
            }
            catch ( LostException e1 )
            {
                param.out.printf( "[error] occ %s: unable to start wait forever behavior.\n", d_occ.name );
                // A null d_nextLoc makes update() skip this occupant for the step.
                d_nextLoc = null;
                return;
            }
        }
    }

    protected IAiCore getLostAiCore( KB kb )
    {
        // A new lost core is created and initialised on every call until update() stores one in
        // d_lostAiCore.
        IAiCore lostAiCore = d_lostAiCore;
        if ( lostAiCore == null )
        {
            lostAiCore = new LostAiCore();
            lostAiCore.init( kb, this );
        }
        return lostAiCore;
    }

    public void impell( Vector3d vel, double duration )
    {
        // Only valid for an occupant whose single goal is a ControlledOccGoal, because its
        // steering is cast to its controls.
        assert d_occ.goal.size() == 1
            && getCurrentGoal() instanceof ControlledOccGoal;

        final ControlledOccGoal.Controls ctrls =
            (ControlledOccGoal.Controls)d_aiCore.getSteering( this );
        ctrls.set( vel, duration );
    }

    private Steer steer( KB kb, Param param, double dt, SeekCurve seekCurve )
    {
        return steer( kb, param, dt, d_aiCore, seekCurve );
    }

    private Steer steer( KB kb, Param param, double dt, IAiCore aiCore, SeekCurve seekCurve )
    {
        // let the occ steering model choose a velocity.
        return aiCore.getSteering( this ).steer( kb, this, seekCurve, Filters.acceptAll( OccAgent.class ) );
    }

    // Movement Methods

    // ----- Queue Interface API

    public void enterQueue( DoorQueue q, DoorDir d, double t )
    {
        d_occ.waiting = true;
        d_occ.doorQueue = new Pair<DoorQueue, DoorDir>( q, d );
    }

    /**
     * Remove the occ from the queue, move to the target node, and mark the occ as modified.
     */
    public void exitQueue( KB kb, DoorQueue queue, ANode nextNode, double t )
    {
        d_occ.waiting = false;

        // Saving the old node here is what lets getReenterDir() compare it on the next move.
        d_occ.prevNode = d_occ.curNode;

        assert d_occ.doorQueue != null
            && queue == d_occ.doorQueue.v1;

        // leave the door node, then move on to the next node
        queue.getNode().exit( this, t );
        moveToNode( queue, nextNode, t );

        modified( t );
    }

    private void modified( double t )
    {
        d_dtModified = t;
    }

    /**
     * Calculate the travel of the actor from the steering vel, for a given dt.
     *
     * @param dt desired duration
     * @param steer the steering result
     * @param curve the seek curve
     * @return a struct with Update data and collisions to be applied to the occ
     */
    private UpdatePacket calcTravel(
        KB kb, Param param, double dt,
        Steer steer,
        SeekCurve curve )
    {
        // prep
        final TriPoint ref = getLoc();
        // Both branches must set vel. It is final, and everything below (slope projection,
        // sliding, collisions) works on it.
        final Vector3d vel;

        // handle inertia or scripted velocity change
        if ( param.inertia )
        {
            // first implement acceleration / deceleration, which converts loc change to
            // a velocity which is proportional to distance from desired velocity.

            final Vector3d p =
                Inter.sub( steer.vel, getVel() );

            double accelRate;
            final double vDiffLen = p.length();

            Vector3d keyFrameAccel;

            if ( vDiffLen == 0 )
            {
                // if no changes to be applied, just set it, to avoid divide by zero p calculation.
                keyFrameAccel = new Vector3d( 0, 0, 0 );
            }
            else
            {
                // clamp acceleration, before setting velocity
                accelRate = getMaxStartAccel( kb );
                // The change in velocity is clamped so one step never overshoots the steering
                // velocity. With |dv| = 0.5 m/s, an acceleration of 2.4 m/s² and dt = 0.1 s, the
                // step is 0.24 m/s. With dt = 0.5 s it would be 1.2, so the rate drops to 1.0 and
                // lands exactly on target.
                if ( accelRate * dt > vDiffLen ) accelRate = vDiffLen/dt;

                // scale p so that it has the same magnitude as deltaV
                keyFrameAccel = Inter.scaleEq( p, accelRate/vDiffLen );
                // The mass multiplied in here is divided out again below, so the net change is
                // |dv|-limited and independent of mass.
                keyFrameAccel = Inter.scaleEq( keyFrameAccel, getMass() );
            }

            // now, convert force to acceleration and add current velocity to this displacement
            // discard anything that is too low in velocity
            final Vector3d accel = Inter.scale( keyFrameAccel, 1.0/getMass() );
            final Vector3d p2 = Inter.scale( accel, dt );
            vel = Inter.add( d_occ.vel, p2 );
            // A speed below 1e-3 m/s (squared 1e-6) is snapped to zero.
            if ( vel.dot( vel ) < 1e-6 ) vel.set( 0,0,0 );
        }
        else
        {
            double velMag;
            if ( param.vel_from_density )
            {
                velMag = KnownFuncs.getSpeedInTri(
                    d_occ.maxVel,
                    d_occ.walkOnMovingTerrain,
                    param.sfpe_vel_factor_min,
                    ref.tri );
            }
            else
            {
                velMag = getMaxVel( kb, getOcc() );
            }

            // Without inertia, the speed is fixed to the terrain or density speed and only the
            // direction comes from steering. A zero steering velocity stays zero.
            vel = new Vector3d( steer.vel );
            if ( vel.lengthSquared() > 0 )
            {
                vel.normalize();
                vel.scale( velMag );
            }
        }

        List<OccAgent> agentHits = Collections.EMPTY_LIST;

        // Handle collisions with walls and other agents.

        double velMag = vel.length();

        // keep entire velTo intact when projecting to a slope. Otherwise,
        // net velocity vector tends to be much flatter than the travel direction.
        if ( velMag > 0 )
        {
            // velMag is taken before this projection. Combined with the rescale below, this keeps
            // the planned speed along the slope.
            Util.projectAlongZEq( ref.tri.plane, vel );

            // slide along walls
            if ( curve.wallSlider != null )
            {
                correctTravelDirForWallSlide( kb, vel, vel, curve.wallSlider );
            }

            if ( param.handle_collisions )
            {
                agentHits = getPotentialAgentHits( kb, vel, velMag, dt, steer );

                // if we're not inertial, then we'll slide around agents
                if ( !param.inertia )
                {
                    Vector3d slideVel = new Vector3d();
                    // Sliding around agents is only applied without inertia. The steer is rebuilt
                    // so its avoid list names the agent slid around, and getAvoidOcc() then
                    // reports it.
                    OccAgent o = correctTravelDirForAgentSlide( agentHits, vel, slideVel );
                    if ( o != null )
                    {
                        steer = new Steer( steer.meta,
                            steer.vel, steer.goalOrient, steer.priority,
                            steer.squeezeFactor, steer.collisionFilter,
                            new OccAgent[]{ o } );
                    }
                    vel.set( slideVel );
                }
            }

            // make sure the net velocity vector gets back to the same magnitude as velocity otherwise
            double velLenSq = vel.dot( vel );
            if ( velLenSq > 0 )
            {
                vel.scale( velMag / Math.sqrt( velLenSq ));
                Util.projectAlongZEq( ref.tri.plane, vel );
            }
        }

        // calculate the travel with the appropriate travel world model
        final UpdatePacket result = calcTravel(
            kb, param, dt, agentHits, vel, steer, curve.transientPathFilter );

        // Orientation and animation use the velocity that results from travel, not the steering
        // request.
        result.orient = calcOrient( kb, param, dt, steer, result.vel );
        result.anim = calcAnim( result.loc, result.vel );

        result.steer = steer;
        result.seekCurve = curve.curve;

        result.targetDoor = getTargetDoor( true );

        result.callElevator = getCallElevator( kb, result.loc );

        return result;
    }

    public Pair<WingedEdge,DoorDir> getTargetDoor( boolean fromPath )
    {
        if ( !fromPath )
            return d_occ.targetDoor;
        final PathFollow pf = getPathFollow();
        if ( pf == null )
           return null;
        final IPath p = pf.getPath();
        if ( p == null )
            return null;
        return p.getTargetDoor();
    }

    /**
     * @return true if the occupant is driven by a severe injury ai core, false otherwise
     */
    public boolean isSeverelyInjured(){ return getAiCore() instanceof SevereInjuryAiCore; }
    public boolean isAwaitingAssistance(){
        return getAiCore() instanceof ReqAssistedByAiCore &&
            getRelation( IRelation.AssistedBy.class ) == null; }

    /** @return true if the occupant currently has a controlled goal, false otherwise */
    public boolean isControlled(){ return getCurrentGoal() instanceof ControlledOccGoal; }

    /** compute animation state based on physics and lifecycle */
    private OccAnim calcAnim( TriPoint ref, Vector3d vel )
    {
        // base determination on speed modifier and velocity.
        final double speedAboveTerrain
            = Math.max( 0, vel.length() - ref.tri.getSpeedModifier().getTerrainSpeed() );
        // Only the speed above the terrain's own speed counts, so standing on moving terrain
        // animates as idle. Anything under 0.004 m/s is standing.
        if ( speedAboveTerrain < 0.004 )
        {
            // no, just standing around
            if ( isAwaitingAssistance() )
            {
                return
                    OccAnim.INJURED_SIT;
            }
            else if ( isSeverelyInjured() )
            {
                return
                    OccAnim.INJURED_LAY;
            }
            else
            {
                return
                    OccAnim.IDLE_STAND;
            }
        }
        else if ( Math.abs( ref.tri.actualSlope ) <= FLAT_SLOPE_TOL )
        {
            // moving, but on flat ground
            return
                OccAnim.MOVE_FLAT;
        }
        else
        {
            // moving, but on stairs
            return
                vel.z >= 0
                    ? OccAnim.MOVE_UP_STAIRS
                    : OccAnim.MOVE_DOWN_STAIRS;
        }
    }

    /** update orientation */
    private Vector3d calcOrient( KB kb, Param param, double dt, Steer steer, Vector3d vel )
    {
        if ( param.inertia )
        {
            if ( steer.goalOrient != null && !GeomConstants.VEC3D_ZERO.equals( steer.goalOrient ))
            {
                // project onto the horizontal plane so rotation is about the z-axis
                final Vector3d g = Util.projectAlongZ( Z_PLANE, steer.goalOrient );
                return getNewOrientation(
                    kb, this, d_occ.orient,
                    g, d_occ.vel, vel, steer.vel, dt );
            }
            else if ( steer.goalOrient == null && !Double.isNaN( steer.turnVel ))
            {
                return getNewOrientation( d_occ.orient,
                    steer.turnVel, dt );
            }
            else
            {
                // for now, just re-orient ourselves in the direction of motion.
                // don't return a normalized vector
                return Util.projectAlongZ( Z_PLANE, vel );
            }
        }
        else
        {
            // Without inertia the occupant snaps straight to the goal orientation, with no turn
            // limit.
            if ( steer.goalOrient != null && !GeomConstants.VEC3D_ZERO.equals( steer.goalOrient ))
            {
                // project onto the horizontal plane so rotation is about the z-axis
                return Util.projectAlongZ( Z_PLANE, steer.goalOrient );
            }
            else if ( steer.goalOrient == null && !Double.isNaN( steer.turnVel ))
            {
                return getNewOrientation( d_occ.orient,
                    steer.turnVel, dt );
            }
            else
            {
                // This is not normalised, and a zero velocity gives a zero orientation.
                return Util.projectAlongZ( Z_PLANE, vel );
            }
        }
    }

    private Collection<ANode> getPossibleElevatorRooms( KB kb )
    {
        final IGoal g = getCurrentGoal();

        if ( g instanceof RoomGoal )
            return (( RoomGoal )g ).getRooms();

        else if ( g instanceof ControlledOccGoal )
            return kb.getElevatorControl().getAllElevatorRooms();

        else
            return Collections.emptySet();
    }

    private ElevatorLevel getCallElevator( KB kb, TriPoint ref )
    {
        // get all the possible elevator rooms.
        // TODO refactor getElevatorRooms if this distance method isn't helpful later
        List<ANode> rooms = null;
        for ( ANode r : getPossibleElevatorRooms( kb ))
        {
            if ( r.getElevatorLevel() != null )
            {
                if ( rooms == null )
                {
                    rooms = new ArrayList<ANode>();
                }
                rooms.add( r );
            }
        }
        if ( rooms == null )
            return null;

        // find all the close doors.
        final Predicate<PathChange> edgePred = new Predicate<PathChange>()
        {
            public boolean test( PathChange pc )
            {
                return pc.edge != null && pc.edge.isDoor();
            }
        };

        // The search reaches elevator_call_distance beyond the occupant's edge. The first door
        // found whose adjoining room is one of the goal's elevator rooms wins.
        Collection<Mesh.EdgeDist> nearbys = kb.getMesh().getCloseEdges(
            ref.tri, ref.p, ref.tri.node,
            kb.getParams().elevator_call_distance + d_occ.radius, edgePred );
        for ( Mesh.EdgeDist ed : nearbys )
        {
            final WingedEdge e = ed.edge;
            assert e.isDoor();

            for ( ANode r : new ANode[]{ e.getNode1(), e.getNode2() })
            {
                if ( r != null && r.getElevatorLevel() != null &&
                    rooms.contains( r ) )
                {
                    // return on the first match
                    return r.getElevatorLevel();
                }
            }
        }
        return null;
    }

    /**
     * @param kb knowledge base for geometry
     * @param vel velocity occupant would try to travel and to modify based on wall data
     * @param slide the result of the sliding velocity
     * @param wallSlider the wall data used to compute the slide direction
     */
    private void correctTravelDirForWallSlide(
        KB kb, Vector3d vel, Vector3d slide,
        WallSlider wallSlider )
    {
        assert slide != null;

        // vel and slide may be the same vector, because slide is only written after slideDir is
        // computed.
        final Vector3d slideDir = Util.getSlideDir( this, vel, wallSlider, false, false );
        kb.getProps().setDbg( d_occ, "geom_collide", slideDir != null );

        // slide along the edges if you violate them
        if ( slideDir == null )
        {
            slide.set( vel );
        }
        else
        {
            slide.set( slideDir );
        }
    }

    /**
     * Slide the occupant around other agents. ONLY a valid correction when not using inertia.
     *
     * @param agents list of potential agent hits
     * @param vel velocity we were trying to travel
     * @param slide the result of the sliding velocity
     * @return the agent with the worst collision, or null if no collision occurs
     */
    private OccAgent correctTravelDirForAgentSlide(
        List<OccAgent> agents, Vector3d vel, Vector3d slide  )
    {
        // by default, don't modify velocity
        slide.set( vel );

        // trivial case
        if ( agents.isEmpty() ) return null;

        // find the agent causing us the most pain
        final Point2d x = new Point2d( d_occ.loc.x, d_occ.loc.y );
        final Vector2d d = new Vector2d( vel.x, vel.y );

        // Starting at 0 means only agents ahead of or exactly beside the direction of travel (dot
        // >= 0) can be chosen.
        double dotMax = 0;
        OccAgent wall = null;

        // brute force which agent to bump into.
        for ( OccAgent o : agents )
        {
            final Occupant occ = o.getOcc();
            final Point3d loc = occ.loc;
            final Point2d y = new Point2d( loc.x, loc.y );

            // The vertical extents must overlap, measured from loc.z up through height for each
            // occupant. The horizontal centre distance must be within the summed collision radii,
            // with a tolerance of 1e-2.
            if ( d_occ.loc.z + d_occ.height >= loc.z &&
                 d_occ.loc.z <= loc.z + occ.height &&
                theUtil.le(
                    x.distance( y ),
                    d_occ.getCollisionRadius() + occ.getCollisionRadius(), 1e-2
                ))
            {
                final Vector2d n = Util2D.vector( x, y );
                n.normalize();
                final double dot = d.dot( n );
                if ( dot >= dotMax ) // use >= for numerical drift precedence
                {
                    dotMax = dot;
                    wall = o;
                }
            }
        }

        // no collision
        if ( wall == null )
            return null;

        final Point3d loc = wall.getOcc().loc;
        // n is the other agent's direction rotated +90 degrees about z. It is the tangent to slide
        // along.
        final Vector3d n = new Vector3d( d_occ.loc.y - loc.y, loc.x - d_occ.loc.x, 0 );
        n.normalize();

        // slide along the edges if you violate them
        double f = Util3D.normalize( vel )
            .dot( n );

        // A signed tangent component within 0.17 (about 10 degrees from head-on) gives no slide,
        // so the occupant stops instead.
        if ( theUtil.eq0( f, 0.17 ))
        {
            f = 0;
        }

        // The slide has length |f| < 1, not the full speed. calcTravel rescales it back to velMag
        // afterwards, unless it is zero.
        n.scale( f );
        slide.set( n );

        return wall;
    }

    /**
     * The search radius covers this occupant's travel plus the fastest in-use occupant's travel in
     * dt, plus its own collision radius. For example (1.2 + 1.5) * 0.1 + 0.25 = 0.52 m. The list
     * from occsNear is cleared or pruned below, so it must be mutable.
     */
    private List<OccAgent> getPotentialAgentHits(
        KB kb,
        Vector3d vel,
        double velMag,
        double dt,
        Steer steer )
    {
        // no horizontal motion, nothing to hit
        if ( theUtil.eq0( vel.x*vel.x + vel.y*vel.y, 1e-6 ))
            return Collections.emptyList();

        // search far enough to cover our travel and the fastest occ's travel in dt
        final List<OccAgent> hits = kb.occsNear(
            this, ( velMag + kb.getMaxInUseVel() ) * dt + d_occ.getCollisionRadius(),
            steer.collisionFilter );

        // without reactive steering, only collide with occs sharing our goal and direction
        if ( !kb.getParams().reactive_steering )
        {
            final IGoal goal = getCurrentGoal();
            if ( goal instanceof WaitUntilInsideGoal )
            {
                hits.clear();
            }
            else
            {
                // clean out occs which are going in the opposite directions
                for ( int i = hits.size() - 1; i >= 0; --i )
                {
                    // Removal runs backwards so the indices still to visit do not shift.
                    final OccAgent a = hits.get( i );
                    if ( !isCollidable( a, goal ))
                    {
                        hits.remove( i );
                    }
                }
            }
        }

        return hits;
    }

    /**
     * Goals are compared with equals(). Agents sharing an idle goal always collide. Otherwise the
     * seek tangents at the start must not point apart, and perpendicular ones count as collidable.
     */
    private boolean isCollidable( OccAgent a, IGoal currentGoal )
    {
        // must share the same goal
        if ( !a.getCurrentGoal().equals( currentGoal ))
            return false;

        // if we're waiting in the queue, we must be treated as a collidable objec
        if ( currentGoal instanceof IIdleGoal )
            return true;

        // don't collide with objects going in the opposite direction
        return Util3D.normalize( getSeekCurve().getTangent( 0 ))
                .dot( Util3D.normalize( a.getSeekCurve().getTangent( 0 )) ) >= 0;
    }

    // find the occ with the earliest collision time within [t1, tmax)
    private Pair<OccAgent, Double> detectOccCollision(
        Collection<OccAgent> hits, Point3d p1, Vector3d vel, double t1, double tmax )
    {
        final double r1 = d_occ.getCollisionRadius();
        double t2 = Double.MAX_VALUE;
        OccAgent occ = null;
        for ( OccAgent o : hits )
        {
            // TODO add acceleration to the collision data
            final Point3d p2 = o.getPos();
            final double curt = Inter.getOccCollision(
                p1, r1, d_occ.height, vel,
                p2, o.getCollisionRadius(), o.getOcc().height,
                GeomConstants.VEC3D_ZERO, 1e-6 );

            // A hit is kept only if it comes before the end of this segment (curt < tmax - t1) and
            // before the best hit so far. A negative time means the two occupants already overlap,
            // so it is clamped to 0. Other occupants are treated as standing still (zero
            // velocity).
            if ( !Double.isInfinite( curt ) &&
                !( curt >= tmax - t1 ) && // if in this dt, will see occ again later
                !( curt >= t2 ))
            {
                t2 = Math.max( 0, curt );
                occ = o;
            }
        }

        // copy t2 to t1 coord sys
        t2 = ( t2 < Double.MAX_VALUE ) ? t2 + t1: t2;

        return new Pair<OccAgent, Double>( occ, t2 );
    }

    /**
     * Occupant collision testing along the crossed edges.
     *
     * @param tmax the time up to which the crossings are found
     * @param p1 initial point
     * @param crossings the crossed edges
     * @param hits the hits
     * @return info about the closest occupant collision, if any
     */
    private Pair<OccAgent, Double> getOccCollision(
        double tmax, Vector3d vel, Point3d p1,
        List<Mesh.EdgeCrossing> crossings, Collection<OccAgent> hits )
    {
        // Travel is split into straight segments wherever a crossing changes the tangent velocity.
        // Each segment is tested in time order, and the loop stops at the first hit, so the
        // earliest collision wins. The returned time is measured from the start of the step. If
        // nothing is hit it stays at tmax with a null occupant.
        Pair<OccAgent, Double> result = new Pair<OccAgent, Double>( null, tmax );

        if ( hits.isEmpty() ) return result;

        Vector3d v1 = vel;
        Vector3d v1Dir = new Vector3d(v1);
        double v1Len = Util3D.safeNormalize( v1Dir, 1e-9 );
        double t1 = 0;
        // check each straight segment of travel between direction changes
        for ( int i = 0; i < crossings.size(); ++i )
        {
            final Mesh.EdgeCrossing c = crossings.get( i );

            // finding a collision while destVel is not necessarily the same as travelVel
            final Vector3d v2 = new Vector3d( c.tangentVel );
            final double v2Len = Util3D.safeNormalize( v2, 1e-9 );

            // same direction, the segment continues
            if ( v1Dir.epsilonEquals( v2, 1e-6 ))
            {
                continue;
            }

            if ( v1Len > 0 )
            {
                final Pair<OccAgent, Double> curPair =
                    detectOccCollision( hits, p1, v1, t1, c.t );

                if ( curPair.v2 < result.v2 )
                {
                    result = curPair;
                    // Setting t1 to the hit time makes the remaining-segment test below fail, so a
                    // hit found in the loop is never tested again.
                    t1 = result.v2;
                    break;
                }
            }

            p1 = c.enterLoc.p;
            t1 = c.t;
            v1 = c.tangentVel;

            v1Dir = v2;
            v1Len = v2Len;
        }

        // check the remaining segment
        if ( t1 < result.v2 )
        {
            final Pair<OccAgent, Double> curPair =
                detectOccCollision( hits, p1, v1, t1, result.v2 );

            if ( curPair.v2 < result.v2 )
            {
                result = curPair;
            }
        }

        return result;
    }

    /**
     * @return a filter based on the agent's aicore, goal, node, etc.
     */
    public Predicate<PathChange> generatePathFilter(
        KB kb,
        Predicate<Tri> triFilter,
        Predicate<WingedEdge> edgeFilter,
        PathFilterType pathType )
    {
        final Predicate<WingedEdge> edgePred = getEdgeFilter( kb, edgeFilter, pathType );
        final Predicate<Tri> triPred = getTriFilter( kb, triFilter, pathType );

        // The order of composition matters. The edge and one-way rules are ANDed, and the
        // correction filter is ORed after them, so correction crossings bypass both. The triangle
        // filter is ANDed last, so it still applies to corrections.
        Predicate<PathChange> pred = PathFilters.filterEdges( edgePred );

        // Occs only follow one-way doors from the correct direction.
        if ( d_occ.obeyOnewayDoors )
        {
            final Predicate<PathChange> obeyOnewayDoorsPred = PathFilters.rejectInvalidOnewayCrossings();
            pred = Predicates.and( pred, obeyOnewayDoorsPred );
        }

        // if an occ is trapped in a triangle in an active geometry node, leave the geometry node
        // even if its a blocked door
        switch (pathType)
        {
            // TRANSIENT falls through into LOCAL on purpose. Both get the correction filter and
            // DOOR_TO_GOAL does not.
            case TRANSIENT:
            case LOCAL:
                final Predicate<PathChange> overridePred = getCorrectionFilter( edgePred );
                pred = Predicates.or( pred, overridePred );
        }

        // perform filtering with tri and node rejection methods
        pred = Predicates.and( pred, PathFilters.filterTriangles( true, triPred ) );

        return pred;
    }

    /**
     * Use the agent's own internal logic to determine whether a given edge of the map should be
     * included in the agent's traversable region of the map.
     *
     * @param kb knowledge base
     * @param edgeFilter the filter that has to be applied to ALL edges
     * @param pathType the general type of path
     */
    private Predicate<WingedEdge> getEdgeFilter(
        KB kb, Predicate<WingedEdge> edgeFilter, PathFilterType pathType )
    {
        // TRANSIENT paths reject doors that are closed now. LOCAL and DOOR_TO_GOAL paths reject
        // only permanently closed ones. The incoming edgeFilter is kept in every case.
        switch ( pathType )
        {
            case TRANSIENT:
                if ( getCurrentGoal() instanceof ExitGoal )
                {
                    final ExitGoal g = (ExitGoal)getCurrentGoal();
                    // An ExitGoal without nodes adds no exit restriction. One with nodes ANDs an
                    // exit filter built from those nodes.
                    if ( g.nodes != null )
                    {
                        final Predicate<WingedEdge> anyExit
                            = EdgeFilters.filterExits( Filters.accept( g.nodes ) );
                        edgeFilter = Predicates.and( edgeFilter, anyExit );
                    }
                }
                else if ( !( getCurrentGoal() instanceof ControlledOccGoal ))
                {
                    // Goals other than exit and controlled ones never path through an exit.
                    edgeFilter = Predicates.and( edgeFilter, EdgeFilters.rejectAllExits() );
                }

                edgeFilter = Predicates.and( edgeFilter, EdgeFilters.rejectAllClosedDoors() );
                // This break keeps TRANSIENT from also picking up the permanent-door rule.
                break;

            // included door restrictions
            case LOCAL:
            case DOOR_TO_GOAL:
                edgeFilter = Predicates.and( edgeFilter, EdgeFilters.rejectPermanentlyClosedDoors() );
                break;
        }

        return edgeFilter;
    }

    /**
     * Does the agent treat certain triangles as bad and therefore avoidable?
     *
     * @param kb knowledge base
     * @param triFilter the filter to add ON TOP of triangle acceptability
     * @param pathType path filter type
     */
    private Predicate<Tri> getTriFilter(
        KB kb, Predicate<Tri> triFilter, PathFilterType pathType )
    {
        // Sometimes people can't go on stairs.
        if ( !d_occ.canUseStairs )
        {
            triFilter = Predicates.and( triFilter, TriFilters.rejectStairs() );
        }

        // TODO restrict occs to gait-based paths when we add styles of motion to all occs

        return triFilter;
    }

    /**
     * The correction filter only ever accepts crossings of the current triangle's non-boundary
     * edges, in the direction leaving it. This lets an occupant recorded in the wrong node, or
     * boxed in by rejected edges, get out.
     */
    private Predicate<PathChange> getCorrectionFilter( Predicate<WingedEdge> edgeFilter )
    {
        // start by accepting nothing; add the connections that allow correction
        Predicate<PathChange> pred = Predicates.alwaysFalse();

        final boolean nodeOverrideRequired = ( d_occ.tri.node != d_occ.curNode );
        for ( int i = 0; i < 3; i++ )
        {
            final WingedEdge bwe = d_occ.tri.eu[i].wedge;
            if ( bwe.isBoundary() )continue;

            if ( !edgeFilter.test( bwe ) )
            {
                // the edge filter rejects this edge; still allow crossing it
                // in the direction leaving the current node or tri.
                final DoorDir d;
                // An edge between two nodes is crossed out of curNode. An edge inside one node is
                // crossed out of the current triangle.
                if ( bwe.getNode1() != bwe.getNode2() )
                    d = bwe.getDir( d_occ.curNode );
                else
                    d = bwe.getDir( d_occ.tri );

                pred = Predicates.or( pred, PathFilters.acceptDoorDir( bwe, d ));
            }
            else if ( nodeOverrideRequired && bwe.getNode1() != bwe.getNode2() )
            {
                // otherwise, make sure we can leave the node
                final DoorDir d = bwe.getDir( d_occ.curNode );
                // The edge is allowed, but the triangle's node differs from curNode. Leaving
                // curNode across a node boundary is accepted so the two can agree again.
                pred = Predicates.or( pred, PathFilters.acceptDoorDir( bwe, d ));
            }
        }
        return pred;
    }

    private Mesh.EdgeCrossing getCrossedEdges(
        Mesh bm, TriPoint ref, Vector3d vel, Predicate<PathChange> pathFilter, double tMax )
        throws Mesh.CrossedEdgesException
    {
        // The crossing chain is linked through parent from the latest crossing back to the
        // earliest. The root (parent == null) is the first edge crossed.
        Mesh.EdgeCrossing c = bm.getCrossedEdges( ref.tri, ref.p, vel, pathFilter, tMax );

        // This only applies when the occupant is still recorded in a node other than its
        // triangle's node and is actually moving. It adds a crossing at t = 0 over the edge back
        // to curNode, so this move also registers the node change.
        if ( d_occ.curNode != ref.tri.node && vel.lengthSquared() > 0 )
        {
            final WingedEdge e = getEdge( ref );
            if ( e == null )
            {
                System.err.printf("[OccAgent.getCrossedEdges] failed to find current edge: occ=%s, curNode=%s, tri.node=%s, loc=%s%n",
                    d_occ.name, d_occ.curNode.name, ref.tri.node.name, ref);
                return c;
            }

            Mesh.EdgeCrossing cLast = c;
            if ( cLast != null )
            {
                // follow the crossing chain to its end
                while ( cLast.parent != null ) cLast = cLast.parent;

                // already crossing the current edge
                if ( cLast.enterLoc.tri == e.t1 || cLast.enterLoc.tri == e.t2 )
                {
                    return c;
                }
            }

            // If the filter forbids crossing that edge, the whole result becomes a zero-time
            // BOUNDARY crossing at the current point. getEdgeCrossings then produces no movement.
            if ( !pathFilter.test( new PathChange( ref.tri, e )))
            {
                c = new Mesh.EdgeCrossing( null, e, ref.p, ref.tri, ref.p,
                    new Vector3d( vel ),
                    0, Mesh.EdgeCrossing.Type.BOUNDARY );
            }
            else
            {
                final Point3d end = Util3D.linePoint( ref.p, vel, tMax );
                final Mesh.EdgeCrossing c0 = new Mesh.EdgeCrossing(
                    null, e, ref.p, ref.tri, end,
                    new Vector3d( vel ),
                    0, Mesh.EdgeCrossing.Type.CROSS );

                // The t = 0 crossing becomes the new root, so it is the earliest crossing in the
                // flattened list.
                if ( cLast != null )
                {
                    cLast.parent = c0;
                }
                else
                {
                    c = c0;
                }
            }

            c.finalizeCrossings();
        }

        return c;
    }

    /**
     * @return the edge of the reference tri that leads to the current node, the closest one if
     *         there are several, or null
     */
    private WingedEdge getEdge( TriPoint ref )
    {
        // index ends as -1 when no edge leads to curNode, the edge number when exactly one does,
        // and -2 when several do.
        int index = -1;
        for ( int i = 0; i < 3; i++ )
        {
            if ( ref.tri.eu[i].wedge.getAdjNode( ref.tri.node ) == d_occ.curNode )
            {
                if ( index == -1 )
                    index = i;
                else
                    index = -2;
            }
        }

        // unique or none
        if ( index >= 0 )
        {
            assert ref.tri.eu[index].wedge.whichSide( ref.p, 1e-6 ) == 0.0;
            return ref.tri.eu[index].wedge;
        }
        else if ( index == -1 )
        {
            return null;
        }

        // closest edge... slow way, but necessary for now sometimes
        index = -1;
        // For several candidates, only an edge within sqrt(1e-9) ≈ 3.2e-5 m of the point counts.
        // If none is that close the result is null.
        double bestDistSq = 1e-9;

        for ( int i = 0; i < 3; i++ )
        {
            final WingedEdge we = ref.tri.eu[i].wedge;
            if ( we.getAdjNode( ref.tri.node ) == d_occ.curNode )
            {
                final double distSq = Inter3D.distSqToNearestPtOnLineSeg( we.p1(), we.p2(),  ref.p );

                if ( distSq < bestDistSq )
                {
                    bestDistSq = distSq;
                    index = i;
                }
            }
        }
        return index >= 0 ? ref.tri.eu[index].wedge : null;
    }

    /**
     * Walk across the geometry to the first terminal edge (or enter a door).
     *
     * @param kb knowledge base
     * @param seekVel the travel velocity to cross edges with
     * @param dt time range to determine collisions
     * @param hits list of potential occs this occ may collide with in the next dt
     * @return the crossed edges, the travel time and the occ hit, if any
     */
    private EdgeCrossings getEdgeCrossings(
        KB kb, Param param, double dt, Collection<OccAgent> hits,
        Vector3d seekVel, Predicate<PathChange> pathFilter )
    {
        // A speed of 1e-6 m/s or less (squared 1e-12) counts as no travel.
        if ( seekVel.dot( seekVel ) <= 1e-12 )
            return new EdgeCrossings( Collections.emptyList(), 0, null );

        try
        {
            double tMax = dt;

            List<Mesh.EdgeCrossing> crossings = Collections.emptyList();

            final Mesh bm = kb.getMesh();

            // Steps run in this order. The crossings up to dt come first, and a terminal crossing
            // shortens tMax. A wall hit, tested with the cached radius plus 1e-6, shortens it
            // further. Occupant hits are only looked for before that time. Then the crossings are
            // recomputed for the shortened time.
            final double radius = bm.getCachedRadius( d_occ.radius );
            final double BIG_EPS = 1e-6;
            final TriPoint ref = getLoc();

            Mesh.EdgeCrossing c = getCrossedEdges(
                bm, ref, seekVel, pathFilter, tMax );

            // stop at a terminal edge
            if ( c != null && c.type.terminal )
            {
                tMax = c.t;
            }

            Pair<OccAgent, Double> occ;
            double occT, maxt = tMax;

            // searches for collisions up to current timestep
            {
                final Mesh.EdgeCrossing cWall = bm.getBoundaryHit(
                    ref.tri, ref.p, seekVel, radius + BIG_EPS, pathFilter, maxt );

                if ( cWall != null )
                {
                    assert cWall.t < maxt
                        || cWall.t == 0 && maxt == 0;
                    maxt = cWall.t;

                    // Being within 1e-6 s of a wall means no movement at all this step.
                    if ( theUtil.eq0( maxt, BIG_EPS ) )
                    {
                        // too close to a boundary -- bail out and return
                        return new EdgeCrossings( crossings, 0, null );
                    }

                    // remove crossings that are beyond when we've hit the wall
                    for ( ; c != null && c.t >= maxt; c = c.parent )
                    {}
                }

                // Crossings at or after the wall time are dropped by walking back along parent
                // before the chain is flattened.
                if ( c != null )
                {
                    crossings = c.flatten();
                }

                // only respond to occ collisions that are occuring before
                // we see the edge of the mesh
                occ = getOccCollision( maxt, seekVel, ref.p, crossings, hits );
                occT = occ.v2;

                if ( occT < maxt )
                {
                    maxt = occT;

                    // Touching another occupant stops the move, but that occupant is still
                    // reported as the one hit.
                    if ( theUtil.eq0( maxt, BIG_EPS ))
                    {
                        // don't move if we're already touching another occupant.
                        return new EdgeCrossings( Collections.emptyList(), 0, occ.v1 );
                    }
                }
            }

            // recompute the crossings for the shortened travel time
            // TODO this block gets called a TON in the mesh when nothing has changed. Potential performance savings here.
            if ( maxt < tMax )
            {
                // The chain built for the longer time can include crossings past the new limit,
                // and its final point is wrong for it. So the crossings are rebuilt for maxt
                // rather than trimmed.
                c = getCrossedEdges( bm, ref, seekVel, pathFilter, maxt );
                if ( c != null )
                {
                    // if we've arrived at a terminal location,
                    // rest there even if we've traversed a door
                    if ( c.type.terminal )
                    {
                        maxt = c.t;
                    }
                    crossings = c.flatten();
                }
                else
                {
                    crossings = Collections.emptyList();
                }
            }

            // don't move if the travel ends on a boundary
            if ( !crossings.isEmpty() )
            {
                final Mesh.EdgeCrossing last = crossings.get( crossings.size() -1 );
                // If the last crossing is a boundary, the whole step is cancelled instead of being
                // cut short at the boundary.
                if ( last.type ==  Mesh.EdgeCrossing.Type.BOUNDARY )
                {
                    return new EdgeCrossings( Collections.emptyList(), 0, null );
                }
            }

            // otherwise just return the normal crossings with the selected edge & duration.
            return new EdgeCrossings(
                crossings, maxt, occ.v1 );
        }
        catch ( Mesh.CrossedEdgesException e )
        {
            // Any geometry failure while crossing edges means the occupant stays put for this
            // step.
            return new EdgeCrossings( Collections.emptyList(), 0, null );
        }
    }

    private UpdatePacket calcTravel(
        KB kb, Param param, final double dt, Collection<OccAgent> hits,
        Vector3d vel, Steer steer,
        Predicate<PathChange> pathFilter )
    {
        final UpdatePacket result = new UpdatePacket( d_occ );

        final EdgeCrossings crossings = getEdgeCrossings(
            kb, param, dt, hits, vel, pathFilter );
        final List<Mesh.EdgeCrossing> crossedEdges = crossings.crossings;
        double tMax = crossings.maxt;

        // don't move if there is no travel time
        if ( tMax == 0 )
        {
            // With no travel time the velocity is zeroed, but any occupant hit is still recorded.
            vel = Util3D.scale( vel, 0 );
        }

        result.occHit = crossings.occHit;
        calcTravel( kb, param, dt, hits, vel, tMax, crossedEdges, result );

        return result;
    }

    private UpdatePacket calcTravel(
        KB kb, Param param, double dt, Collection<OccAgent> hits,
        Vector3d vel, double tMax,
        List<Mesh.EdgeCrossing> crossings,
        UpdatePacket result )
    {
        // Re-entry is checked first. It returns a zero-velocity packet whose location, set by the
        // UpdatePacket constructor, is the occupant's current one, and no doors are recorded.
        final DoorDir reenterDir = getReenterDir( kb, vel, tMax, crossings, d_occ.doorQueue );
        if ( reenterDir != null )
        {
            result.reenterDir = reenterDir;
            result.vel = new Vector3d( 0, 0, 0 );
            return result;
        }

        Mesh.EdgeCrossing queue = null;

        // The queue the occupant is in right now is passed on, so its own door is never recorded
        // again as crossed.
        final DoorQueue curQueue = d_occ.doorQueue != null ? d_occ.doorQueue.v1 : null;
        final List<Mesh.EdgeCrossing> availDoorCrossings = new ArrayList<Mesh.EdgeCrossing>( crossings.size() );

        // get door crossings up to a queue
        for ( int i = 0; i < crossings.size(); ++i )
        {
            final Mesh.EdgeCrossing c0 = crossings.get( i );
            if ( !getRecordAsDoorEdge( kb, c0.edge, curQueue )) continue;

            // if multiple door crossings happen at the same time, we're asking to proceed past them
            if ( queue == null || theUtil.eq( c0.t, queue.t, 1e-9 ))
            {
                // A door crossed at the same time as the chosen queue door (within 1e-9 s) is
                // still gathered. The first crossing at any other time ends the scan. If several
                // simultaneous doors are queueable, the last one becomes the queue door.
                availDoorCrossings.add( c0 );

                final WingedEdge e = c0.edge;
                final DoorDir d = DoorDir.get( e.data.node, c0.enterLoc.tri );
                if ( isQueueableDoor( kb, e, d ))
                    queue = c0;

                // stop at an exit door
               if ( c0.edge.isExit() )
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }

        // Mark doors for queue data structures
        for ( Mesh.EdgeCrossing item : availDoorCrossings )
        {
            // Only doors before the queue door count as crossed, so a door gathered after it in
            // the same instant is not recorded.
            if ( item == queue )
                break;

            result.crossedDoors.add( new Pair<ANode, DoorDir>(
                item.edge.data.node,
                DoorDir.get( item.edge.data.node, item.enterLoc.tri ) ) );
        }

        // adjust final position if needed
        final TriPoint end;
        final Vector3d travelVel;

        if ( queue != null )
        {
            result.queueDoor = new Pair<ANode, DoorDir>(
                queue.edge.data.node,
                DoorDir.get( queue.edge.data.node, queue.enterLoc.tri ) );

            // Stopping at a queue door cuts travel to the time of that crossing. Both the end
            // point and the distance below use this shortened time.
            tMax = queue.t;
            end = adjustSFPEQueueLoc( queue, vel );
            travelVel = queue.tangentVel.lengthSquared() == 0 ? vel : queue.tangentVel;
        }
        else if ( crossings.isEmpty() )
        {
            end = new TriPoint( d_occ.tri, Util3D.linePoint( d_occ.loc, vel, tMax ));
            travelVel = vel;
        }
        else
        {
            final Mesh.EdgeCrossing c1 = crossings.get( crossings.size() - 1 );
            end = new TriPoint( c1.enterLoc.tri, c1.destPt );
            travelVel = c1.tangentVel;
        }

        assert locValid( end, result );

        // The distance uses the requested speed times the shortened time. With |vel| = 1.2 m/s and
        // tMax = 0.05 s, dAlong = 0.06 m.
        calcLoc( kb, end, travelVel, vel.length() * tMax, dt, result );

        return result;
    }

    private TriPoint adjustSFPEQueueLoc( Mesh.EdgeCrossing queue, Vector3d vel )
    {
        // A door edge with only one triangle gets no adjustment.
        if ( queue.edge.t1 == null || queue.edge.t2 == null )
            return queue.enterLoc;

        boolean t1Vertical = theUtil.eq0( queue.edge.t1.normal.z, 1e-9 );
        boolean t2Vertical = theUtil.eq0( queue.edge.t2.normal.z, 1e-9 );

        // A door between two non-vertical triangles simply uses the triangle holding the entry
        // point.
        if ( !t1Vertical && !t2Vertical )
        {
            // if on a tri wedge, adjust the queue region to the correct tri in its geometry node.
            final Tri tri = queue.edge.triForPt( queue.enterLoc.p );
            return new TriPoint( tri, queue.enterLoc.p );
        }
        else if ( t1Vertical && t2Vertical )
        {
            // if the door is between 2 vertical triangles
            System.err.println("[0x22f9] Trying to queue at a door between two vertical triangles: " + d_occ.name );
            return queue.enterLoc;
        }
        else
        {
            // In the mixed case, the queue point is nudged 1e-9 to 4e-9 m along the flattened
            // velocity until it lies inside the non-vertical triangle. If no nudge works, the raw
            // entry location is kept.
            Tri curTri = t1Vertical ? queue.edge.t2 : queue.edge.t1;

            final WingedEdgeUse eu;
            if ( queue.edge == curTri.eu[0].wedge )
            {
                eu = curTri.eu[0];
            }
            else if ( queue.edge == curTri.eu[1].wedge )
            {
                eu = curTri.eu[1];
            }
            else
            {
                eu = curTri.eu[2];
            }

            // project the velocity to the plane of curTri along the z-axis
            final Vector3d v2 = Util.projectAlongZ( new Vector3d(), curTri.plane, vel, false );

            // step along or against the velocity, depending on which side curTri is on
            final double rev = eu.wedge.whichSide( v2, 1e-9 );
            // The sign points the nudge toward curTri. When the velocity lies on the edge line
            // (rev == 0), it steps backwards.
            final double sign = rev != 0 && eu.wedge.getTri( rev ) == curTri ? 1 : -1;

            // try small steps until the point lies inside curTri
            for ( double k = 1; k < 5; ++k )
            {
                final Point3d destPt =
                    Util3D.linePoint( queue.enterLoc.p, v2, sign*1e-9*k );

                if ( curTri.containsExact( destPt ) )
                {
                    return new TriPoint( curTri, destPt );
                }
            }

            // no good -- use the current location.
            System.err.println("[0x92384] Could not find a valid triangle location for occ: " + d_occ.name );
            return queue.enterLoc;
        }
    }

    /**
     * If the occ is in a door queue, detect whether this update is a reentry.
     * @return the direction to re-enter the queue in, or null
     */
    private DoorDir getReenterDir( KB kb,
        Vector3d vel, double tMax,
        List<Mesh.EdgeCrossing> crossings,
        Pair<DoorQueue, DoorDir> qd )
    {
        // This only applies while a door queue is still recorded and its two rooms differ.
        // update() clears prevNode and doorQueue every step, so re-entry is tested only on the
        // first move after exitQueue().
        if ( qd != null && qd.v1.getR1() != qd.v1.getR2() )
        {
            final boolean curNodeUnchanged = ( d_occ.prevNode == d_occ.curNode );
            final boolean shouldStayInPrevNode = stayingInNode( vel, tMax, crossings, qd.v1 );

            // No re-entry when the node change made by exitQueue agrees with where this move
            // actually takes the occupant.
            if ( curNodeUnchanged == shouldStayInPrevNode )
            {
                return null;
            }

            // The node did not change but the move leaves prevNode, so the occupant goes back
            // through the queue in its own direction. Otherwise the node changed but the move
            // stays in prevNode, so the occupant re-enters the opposite way.
            if ( curNodeUnchanged )
            {
                // re-enter in the queue's direction
                return qd.v2;
            }
            else
            {
                // re-enter in the opposite direction
                return qd.v2.opposite();
            }
        }
        return null;
    }

    private boolean stayingInNode(
        Vector3d vel, double tMax, List<Mesh.EdgeCrossing> crossings, DoorQueue curQueue )
    {
        assert curQueue != null;

        // Without crossings, "staying" requires nonzero velocity and a triangle in prevNode.
        // Standing still counts as not staying.
        if ( crossings.isEmpty() )
        {
            return vel.lengthSquared() > 0 && d_occ.tri.node == d_occ.prevNode;
        }
        else
        {
            final Mesh.EdgeCrossing first = crossings.get( 0 );

            // if we've arrived via a door crossing
            if ( first.edge.isDoor()
                && first.edge.data.node.doorQueue == curQueue
                && first.t <= tMax )
            {
                // When the first crossing goes through this queue's door within tMax, the node it
                // enters decides the answer.
                return first.enterLoc.tri.node == d_occ.prevNode;
            }
            else
            {
                return vel.lengthSquared() > 0 && d_occ.tri.node == d_occ.prevNode;
            }
        }
    }

    private void calcLoc(
        KB kb, TriPoint ref, Vector3d vel,
        double dAlong, double dt, UpdatePacket result )
    {
        // Worked example: with |travelVel| = 1.2 m/s and dt = 0.1 s, travelDist = 0.12 m. The
        // tolerance is then min(0.0012, 1e-4) = 1e-4. If travelDist is 0 the tolerance is 0, so
        // any position difference counts as modified.
        final double travelDist = vel.length() * dt;

        final double eps = 0.01; // 1% of the travel distance
        final double pd = Math.min( travelDist*eps, 1e-4 );
        result.locModified =
            d_occ.tri != ref.tri || !d_occ.loc
                .epsilonEquals( ref.p, pd );

        result.loc = ref;

        if ( travelDist == 0 )
        {
            result.vel = new Vector3d( 0, 0, 0 );
        }
        else
        {
            // The direction of travelVel is rescaled to the distance actually covered over the
            // whole dt. With dAlong = 0.06 m and dt = 0.1 s the stored speed is 0.6 m/s.
            result.vel = new Vector3d( vel );
            result.vel.scale( dAlong / travelDist );
        }
    }

    private boolean locValid( TriPoint ref, UpdatePacket result )
    {
        // This always returns true. Its assert only runs the diagnostic, and results ending in an
        // exit door are never checked.
        if ( ( result.queueDoor != null && result.queueDoor.v1.isExitDoor() ) ||
            (  !result.crossedDoors.isEmpty() &&
                result.crossedDoors.get( result.crossedDoors.size() -1 ).v1.isExitDoor() ) )
        {
            return true;
        }
        if ( !ref.tri.containsExact( ref.p ) )
        {
            System.err.printf("[OccAgent.locValid] failed: occ=%s, loc=%s%n", d_occ.name, ref);
        }
        return true;
    }

    private boolean getNodesConsistent()
    {
        // report when tri.node and occ's curnode differ while inside the triangle
        if ( d_occ.tri.test( d_occ.loc, 1e-6 ) == Tri.PointTest.INSIDE
            && d_occ.tri.node != d_occ.curNode )
        {
            System.err.printf(
                "[OccAgent.checkNodeConsistency] failed: occ=%s, tri.node=%s, curNode=%s; loc=%s%n",
                d_occ.name, d_occ.tri.node.name, d_occ.curNode, getLoc() );
        }

        // This always returns true. Its assert only runs the diagnostic print.
        return true;
    }

    private Vector3d getNewOrientation(
        KB kb, OccAgent occ,
        Vector3d curOrient,
        Vector3d newOrient,
        Vector3d curVel, Vector3d destVel, Vector3d navVel,
        double dt )
    {
        if ( newOrient.lengthSquared() > 0 )
        {
            final Vector3d newDir = new Vector3d( newOrient );
            newDir.normalize();

            // if we are already where we want to go
            if ( curOrient.epsilonEquals( newDir, 0.001 ))
                return newDir;

            // choose between the goal direction and the resulting velocity direction
            final Vector3d navDir = new Vector3d(navVel);
            Util.safeNormalize( navDir, 1e-6 );
            final Vector3d useDir;

            // When the goal direction matches the steering direction, the occupant faces its
            // actual resulting velocity instead, if that is nonzero.
            if ( newDir.epsilonEquals( navDir, 1e-6 ))
            {
                final Vector3d altDir = new Vector3d( destVel );
                if ( Util.safeNormalize( altDir, 1e-6 ) > 0 )
                {
                    useDir = altDir;
                }
                else
                {
                    useDir = newDir;
                }
            }
            else
            {
                useDir = newDir;
            }

            final double maxVel = getMaxVel( kb, d_occ );
            final double stopTime = calcStopTime( maxVel, occ.getMaxStopAccel( kb ));
            // The turn rate is π divided by the stop time plus the speed-up time, capped at 1 s,
            // so a half turn never takes longer than 1 s. Example: maxVel 1.2, with both rates at
            // 2.4 m/s², gives 0.5 + 0.5 = 1 s and π rad/s. With dt = 0.1 that allows at most 0.314
            // rad per step.
            final double turnVel = Math.PI
                / Math.min( stopTime
                    + calcSpeedupTime( 0, maxVel, occ.getMaxStartAccel( kb ) ),
                    1.0 );

            // The angle is signed about +z, and only its size is clamped, so the turn keeps its
            // side.
            final double angle = Util3D.angle( curOrient, useDir, GeomConstants.VEC3D_ZPOS );
            final double effectiveAngle = Math.signum( angle ) * Math.min( Math.abs( angle ), turnVel*dt );

            return rotateZ( curOrient, effectiveAngle );
        }
        else
        {
            return curOrient;
        }
    }

    private static Vector3d getNewOrientation( Vector3d curOrient, double turnVel, double dt )
    {
        // A turn rate within 1e-6 of zero returns a copy, so the caller never shares curOrient.
        if ( theUtil.eq0( turnVel, 1e-6 ))
        {
            return new Vector3d( curOrient );
        }

        final double effectiveAngle = turnVel * dt;
        return rotateZ( curOrient, effectiveAngle );
    }

    private static Vector3d rotateZ( Vector3d curOrient, double effectiveAngle )
    {
        final Matrix3d rotZ = new Matrix3d();
        rotZ.rotZ( effectiveAngle );

        final Vector3d newOrient = new Vector3d( curOrient );
        rotZ.transform( newOrient );

        return newOrient;
    }

    /**
     * Whether to record this edge as a crossed door.
     *
     * @param we the edge crossed CAN legitimately be null (for a door with no exit tri)
     * @return true if to be added as a door node, false if to be ignored otherwise
     */
    private boolean getRecordAsDoorEdge( KB kb, WingedEdge we, DoorQueue curQueue )
    {
        // darn you, nulls!
        if ( we == null )
            return false;

        final EdgeData data = we.data;
        if ( data == null )
            return false;

        // ignore non-door edges, doors of the current node and the current queue's door
        if (( data.type & EdgeData.EDGE_DOOR ) <= 0
            || data.node == d_occ.curNode
            || data.node.doorQueue == curQueue )
            return false;

        // Doors of the node the occupant is already in, and the door of its current queue, are
        // never recorded as crossed.
        return true;
    }

    /**
     * Whether or not to enqueue the agent at this door.
     *
     * @param kb the knowledge base
     * @param e road to queue / take
     * @param d direction on the road to dest
     */
    private boolean isQueueableDoor( KB kb, WingedEdge e, DoorDir d )
    {
        // With reactive steering the door's queue may refuse entry. Otherwise a door is queueable
        // unless crossing it leads back into the current node or the current triangle.
        if ( kb.getParams().reactive_steering
            && !e.data.node.doorQueue.isQueueable( kb, d ))
            return false;

        // ignore doors that aren't in our way
        if ( e.getNode1() != e.getNode2() )
        {
            // if it's a door node, then only queue at it if it's not the current node
            if ( e.getDestNode( d ) == d_occ.curNode )
                return false;
        }
        else
        {
            // must traverse at least out of this tri if doors are internal
            if ( e.getDestTri( d ) == d_occ.tri )
                return false;
        }
        return true;
    }

    /**
     * Update the current simulation state of an occupant, for a given timestep.
     * @param kb the simulator
     * @param dt the time to try to advance
     */
    @Override
    public void update( KB kb, Param param, double dt )
    {
        // avoid issues where preMove() finds something wrong with the occ
        if ( d_nextLoc != null )
        {
            update( kb, param, dt, d_nextLoc );
            d_nextLoc = null;
        }
    }

    /**
     * @param kb the knowledge base
     * @param dt the update period
     * @return the simulation time of the next update
     */
    public double calcNextUpdate( KB kb, double dt )
    {
        double t = kb.getCurrentSimTime();
        if ( kb.getParams().realtime )
        {
            // this is the offset that we add to every keyframe
            t = calcNextRealtimeUpdate( d_realTimeModifier, dt, kb.getCurrentSimTime() );
        }
        else
        {
            t += dt;
        }
        return t;
    }

    /**
     * Calculate the time to perform the next update in real time. This returns a simulation time!
     *
     * @param f update fraction
     * @param p update period
     * @param t current time
     * @return future time at which to run update
     */
    private static double calcNextRealtimeUpdate( double f, double p, double t )
    {
        // Updates fall on the grid f*p + n*p, and this finds the first grid point strictly after
        // t. With f = 0.3, p = 1, t = 5.0 the result is 5.3. With t = 5.3 the grid point equals t,
        // so it moves on to 6.3.
        double v = f*p;
        v = v + p * Math.ceil(( t - v ) /p );

        // if we are not in the future, move one period ahead
        if ( theUtil.le( v , t, 1e-6 ) )
            v += p;

        assert p == 0 || v > t;
        return v;
    }
    
    /**
     * Update the occ with the current location update packet.
     */
    private void update( KB kb, Param param, double dt, UpdatePacket result )
    {
        assert d_nextLoc != null;

        double t = kb.getCurrentSimTime();

        d_occ.totalDistanceMeters += d_occ.loc.distance( result.loc.p );
        d_occ.loc = result.loc.p;
        d_occ.tri = result.loc.tri;
        d_occ.vel = result.vel;
        d_pathSpeedHistory.record( t, this, d_occ.vel );
        d_occ.orient = result.orient;
        d_occ.anim = result.anim;
        d_occ.priority = result.steer.priority;
        d_occ.squeezeFactor = (float) result.steer.squeezeFactor;
        d_occ.targetDoor = result.targetDoor;

        if ( result.locModified )
            modified( t );

        d_lastSteer = result.steer;
        d_seekCurve = result.seekCurve;
        d_occHit = result.occHit;

        final Pair<DoorQueue, DoorDir> qd = d_occ.doorQueue;

        // These are cleared before the queue calls below. Whatever reEnter() or the door queue's
        // enter() records during this update therefore survives to the next step.
        d_occ.prevNode = null;
        d_occ.doorQueue = null;

        if ( result.reenterDir != null )
        {
            // re-enter should happen before queue data
            assert qd != null;
            // A re-entry replaces all door bookkeeping for this step. crossedDoors and queueDoor
            // are not processed.
            qd.v1.reEnter( kb, this, t, result.reenterDir );
        }
        else
        {
            // forget doors that are now cleared
            for ( int i = d_nonClearedDoors.size() - 1; i >= 0; --i )
            {
                // Doors already cleared are pruned before new crossings are added. A door crossed
                // again later then reports as a fresh (nonCrossed) pass.
                if ( isDoorCleared( d_nonClearedDoors.get( i ), d_occ ))
                    d_nonClearedDoors.remove( i );
            }

            // TODO enter and exit same node in same update(). illegal state?
            for ( Pair<ANode, DoorDir> pq : result.crossedDoors )
            {
                final ANode n = pq.v1;

                // nonCrossed is true on the first pass through a door node the occupant has not
                // yet cleared. A door stays listed only while the occupant is still within its
                // radius of it.
                final boolean nonCrossed =  !d_nonClearedDoors.contains( n );

                // let the queue system know we've passed the door.
                pq.v1.doorQueue.passThrough( t, this, pq.v2, nonCrossed );

                if (  nonCrossed && !isDoorCleared( n, d_occ ))
                {
                    d_nonClearedDoors.add( n );
                }
            }

            if ( result.queueDoor != null )
            {
                // The door node is entered before its queue is told, so the queue sees the
                // occupant already in that node.
                result.queueDoor.v1.enter( this, t );

                result.queueDoor.v1.doorQueue.enter( kb, this, t, result.queueDoor.v2 );
            }
        }

        assert getNodesConsistent();

        // A normal packet carries a null lostAiCore. A lost agent therefore returns to its main
        // core as soon as a normal step succeeds, and each switch either way marks the agent
        // modified.
        if ( d_lostAiCore != result.lostAiCore )
        {
            d_lostAiCore = result.lostAiCore;
            modified( kb.getCurrentSimTime() );
        }

        if ( result.callElevator != null )
        {
            result.callElevator.call();
        }

        d_occ.terrainSpeed = ( d_occ.tri != null ?
            ( float )d_occ.tri.getSpeedModifier().getTerrainSpeed() : 0f );

        updateStats( dt, kb.getParams() );
    }

    /**
     * A door counts as cleared once the horizontal distance to every one of its edges is at least
     * the radius. Height is ignored, and a node with no door edges is always cleared.
     */
    private static boolean isDoorCleared( ANode n, Occupant occ )
    {
        // TODO cache the WPs in node structure - regenerate every dt2
        for ( WingedEdge wp : n.getDoorEdges() )
        {
            // if any part of the door line segment is too close, don't clear it.
            final double ddSq =
                Inter2D.distSqToNearestPtOnLineSeg(
                    wp.base.n1.p.x, wp.base.n1.p.y, wp.base.n2.p.x, wp.base.n2.p.y,
                    occ.loc.x, occ.loc.y );
            if ( theUtil.lt( ddSq, occ.radius*occ.radius, 1e-9 ))
            {
                return false;
            }
        }
        return true;
    }

    private void updateStats(double dt, Param param)
    {
        final OccStats.PerAgentData s = d_stats;

        // relevant time statistics
        final boolean active = !isDone() && !( getCurrentGoal() instanceof IIdleGoal );
        if ( active )
        {
            s.tActive += dt;
        }
        final double speed = getVel().length();
        // Only active time can be slow. Any step that is not slow resets the current continuous
        // run, and the longest run is kept.
        final boolean slow = ( active && speed <= param.low_speed_threshold );

        // accumulate time
        if ( slow )
        {
            s.tSlowTotal += dt;
            s.tSlowMaxContinuousCurrent += dt;
            s.tSlowMaxContinuous = Math.max( s.tSlowMaxContinuous, s.tSlowMaxContinuousCurrent );
        }
        else
        {
            // clear continuous time
            s.tSlowMaxContinuousCurrent = 0;
        }
    }

    public interface IUpdator
    {
        UpdatePacket calcUpdate(
            KB kb, Param param, double dt,
            OccAgent agent,
            Steer steer,
            SeekCurve curve );
    }

    // These stash the data needed to make location updates, and what needs to be modified when.
    public static class UpdatePacket
        implements Serializable
    {
        static final long serialVersionUID = 1L;

        public TriPoint loc;
        public Vector3d vel;
        public Vector3d orient;
        public OccAnim anim;

        // true if the location changed noticeably
        public boolean locModified = false;

        public Steer steer;
        public IParametric3D seekCurve = null;

        // the occ hit during travel, if any
        public OccAgent occHit = null;

        // doors crossed before stopping in the queue
        public List<Pair<ANode, DoorDir>> crossedDoors = new ArrayList<Pair<ANode, DoorDir>>( 2 );
        public Pair<ANode, DoorDir> queueDoor = null;
        public DoorDir reenterDir = null;

        // if steering failed, the lost ai core to switch to
        public IAiCore lostAiCore = null;

        // the elevator level to call, if any
        public ElevatorLevel callElevator = null;

        public Pair<WingedEdge,DoorDir> targetDoor = null;

        public UpdatePacket( Occupant occ )
        {
            loc = new TriPoint( occ.tri, occ.loc );
            // vel and orient are shared with the occupant, not copied. A packet returned early
            // therefore reports the occupant's current state.
            vel = occ.vel;
            orient = occ.orient;
            anim = occ.anim;
        }
    }

    /**
     * enumerate what type of path we're going to search for
     */
    public static enum PathFilterType
    {
        /**
         * LOCAL paths reject only permanently closed doors and still allow correction crossings.
         */
        LOCAL,

        /**
         * Full filter will obey doors that correspond to permanent door states -
         * i.e. it will go around permanently closed doors.
         */
        DOOR_TO_GOAL,

        /**
         * Used for any questions related to source -> sink paths with potentially-closed doors
         * in its wake, and paths that terminate at exit doors
         */
        TRANSIENT;
    }

    private static class OccProgressNote implements IProgressNote
    {
        private final int d_goalix;
        private final IProgressNote d_goalProgress;

        public OccProgressNote(
            final int goalix, final IProgressNote goalProgress)
        {
            d_goalix = goalix;
            d_goalProgress = goalProgress;
        }

        @Override
        public boolean isMakingProgress(
            KB kb, OccAgent agent, IProgressNote oldProgress)
        {
            // other kinds of notes count as progress
            if (!( oldProgress instanceof OccProgressNote ))
                return true;

            final OccProgressNote old = ( OccProgressNote ) oldProgress;
            // A higher goal index counts as progress and a lower one as failure. The same index
            // defers to the inner note.
            if ( old.d_goalix < d_goalix )
            {
                // increasing goal indices means success!
                return true;
            }
            else if ( old.d_goalix > d_goalix )
            {
                // counting down means failure...
                return false;
            }
            else
            {
                // if we're working on the same progress, defer to the
                // inner progress notes method
                return
                    d_goalProgress.isMakingProgress(kb, agent, old.d_goalProgress);
            }
        }
    }

    private static class EdgeCrossings
    {
        public final List<Mesh.EdgeCrossing> crossings;
        /**
         * This is the travel time actually used within the step. A value of 0 means no movement.
         */
        public final double maxt;
        public final OccAgent occHit;

        public EdgeCrossings(
            final List<Mesh.EdgeCrossing> crossings,
            final double maxt, final OccAgent occHit)
        {
            this.crossings = crossings;
            this.maxt = maxt;
            this.occHit = occHit;
        }
    }

    /**
     * the default movement updator, which computes travel from the steering result
     */
    public static class DefaultUpdator
        implements IUpdator, Serializable
    {
        static final long serialVersionUID = 1L;

        @Override
        public UpdatePacket calcUpdate(
            final KB kb, final Param param,
            final double dt, final OccAgent agent,
            final Steer steer, final SeekCurve curve)
        {
            return agent.calcTravel( kb, param, dt, steer, curve );
        }
    }
}
