package inferno.data2;

import inferno.data2.ai.IGoal;
import inferno.sim.DoorQueue;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/**
 * Per-occupant parameters and simulation state, held in public mutable fields.
 */
public class Occupant implements Serializable, IIdentifiable {
	static final long serialVersionUID = 1L;
	/** Default display color for agents */
	public static final Color3b DEF_COLOR = new Color3b((byte) (255 * .80), (byte) (255 * .80), (byte) 255);
	// Marker annotations for field groups
	@interface Steering {
	};

	@interface SFPE {
	};

	public Map<String, Object> dbgProps = null;

	public int id;
	public long rseed;

	public String name;
	public String modelid;

	public double radius;
	public float height;
	@Steering
	public float mass;

	/** In-map rendering color */
	public Color3b visColor = DEF_COLOR;

	/** Maximum velocity */
	public float maxVel;

	/** Acceleration scale factor */
	public float accelFactor;

	/** Deceleration scale factor */
	public float decelFactor;

	/** Radial acceleration scale factor */
	public float radialAccelFactor;
	/** Facing direction */
	public Vector3d orient;
	/** Current velocity */
	public Vector3d vel;
	/** Occupant [lower bottom] location */
	public Point3d loc;
	/**
	 * Transform from occupant placement to display location
	 */
	public Matrix4d xform;
	/** Current animation */
	public OccAnim anim;
	public float terrainSpeed;
	/** Triangle containing the occupant */
	public Tri tri;

	/** Initial location */
	public final TriPoint initLoc;

	/** Goals of this occupant */
	public List<IGoal> goal;

	public ANode curNode;
	public Pair<DoorQueue, DoorDir> doorQueue;
	public ANode prevNode;
	public boolean waiting;
	private boolean d_finished;
	/**
	 * Scales the collision radius.
	 * 
	 * @see #getCollisionRadius()
	 * @see #nodeSqueezeFactor
	 */
	@Steering
	public float squeezeFactor;
	/**
	 * Minimum squeeze factor
	 * 
	 * @see #squeezeFactor
	 */
	@Steering
	public float minSqueezeFactor;

	/**
	 * Additional collision radius scale factor
	 * 
	 * @see #squeezeFactor
	 */
	public float nodeSqueezeFactor;

	/** Reaction time */
	@Steering
	public float reacTime;

	@Steering
	public float collisionResponseTime;

	@Steering
	public float comfortDist;

	/**
	 * Priority in the {@link OccPriority} format.
	 */
	public double priority;

	@Steering
	public float persistTime;

	@Steering
	public float slowFactor;

	/** ** Behaviors and special cases ** **/

	public boolean reqAssistedBy;

	/** Whether the occupant may use stairs */
	public boolean canUseStairs;

	public boolean obeyOnewayDoors;

	public boolean walkOnMovingTerrain;

	/** Targeted door and its direction */
	public Pair<WingedEdge, DoorDir> targetDoor;
	public double localQueueTimeFactor;

	public double localTravelTimeFactor;

	public double tailTimeFactor;

	public double currDoorFactor;
	public double distTravelledFactor;

	public int outputTimeHistory;

	public double tFinished;

	/** Total distance travelled, in meters */
	public double totalDistanceMeters;

	public Occupant(int id, String name, String modelid, List<IGoal> goal, Tri tri, Point3d loc) {
		this.id = id;
		this.name = name;
		this.modelid = modelid;
		this.curNode = null;
		this.prevNode = null;
		this.goal = goal;
		this.tri = tri;
		// Copies the caller's point; initLoc is built from the copy.
		this.loc = new Point3d(loc);
		this.anim = OccAnim.IDLE_STAND;
		this.terrainSpeed = 0.f;
		this.xform = null;
		this.initLoc = new TriPoint(tri, this.loc);

		// 9 inches is 0.2286 m.
		this.radius = (float) Util.inchesToMeters(9);
		this.minSqueezeFactor = 0.6f;

		this.squeezeFactor = 1f;

		this.nodeSqueezeFactor = 1.f;

		this.mass = 67.5f;

		this.maxVel = 1.24f;

		this.accelFactor = 0.9090909f;
		this.decelFactor = 0.9090909f;

		this.radialAccelFactor = 0.9090909f;

		orient = new Vector3d(0, 1, 0);
		vel = new Vector3d();
		this.height = 1.8288f;
		waiting = false;

		this.reacTime = 0.f;
		// init(0, 0.0) is 0.0: level 0 and not raised.
		this.priority = OccPriority.init(0, 0.0);
		this.persistTime = 1.f;
		this.collisionResponseTime = 1.5f;
		// 1 foot is 0.3048 m.
		this.comfortDist = (float) Util.feetToMeters(1.f);
		this.slowFactor = 0.1f;

		// Behavioral defaults
		this.reqAssistedBy = false;
		this.canUseStairs = true;
		this.obeyOnewayDoors = true;
		this.walkOnMovingTerrain = false;

		this.targetDoor = null;

		this.localQueueTimeFactor = this.localTravelTimeFactor = this.tailTimeFactor = 1;
		this.currDoorFactor = .65;
		// ln 2 / 35, about 0.0198.
		this.distTravelledFactor = Math.log(2) / 35;
		this.outputTimeHistory = 0;
		this.totalDistanceMeters = 0;
		// Stays NaN until finish(time) sets it; finishNoExit expects it to still be NaN.
		this.tFinished = Double.NaN;

		this.rseed = 0;
		this.d_finished = false;
	}

	/* IIdentifiable */
	@Override
	public int getId() {
		return id;
	}

	public String toString() {
		String w = waiting ? ":waiting" : "";
		return "[Occupant" + w + "] " + name + " " + loc;
	}

	public AABox getBoundingBox(boolean applyCollisionRadius) {
		return getBoundingBox(loc, applyCollisionRadius);
	}

	/**
	 * Returns a new box each call. In xy it is a square of side 2r centred on loc; in z it runs
	 * from loc.z to loc.z + height. With the default radius it is 0.4572 m wide.
	 */
	public AABox getBoundingBox(Point3d loc, boolean applyCollisionRadius) {
		double r = applyCollisionRadius ? getCollisionRadius() : radius;
		double ltx = loc.x - r, lty = loc.y - r, rbx = loc.x + r, rby = loc.y + r;
		return new AABox(new Point3d(ltx, lty, loc.z),
				new Point3d(rbx, rby, loc.z + height));
	}

	public double getCollisionRadius() {
		// At the minimum squeeze factor this is 0.2286 * 0.6 * 1 = 0.137 m.
		return radius * squeezeFactor * nodeSqueezeFactor;
	}

	public double getCollisionRadius(double squeezeFactor) {
		// Uses the given squeeze factor in place of the field, but still applies
		// nodeSqueezeFactor.
		return radius * squeezeFactor * nodeSqueezeFactor;
	}

	public void finish(double time) {
		// Callers must clear curNode first; this is checked only with assertions enabled.
		assert this.curNode == null;
		this.d_finished = true;
		this.tFinished = time;
	}

	public void finishNoExit() {
		this.d_finished = true;
		assert Double.isNaN(tFinished);
	}

	public boolean isDone() {

		return d_finished;
	}

	/**
	 * @return The location transformed by {@link #xform} if it is set, otherwise {@link #loc}
	 */
	public Point3d getDisplayLoc() {
		// Without xform this returns loc itself, so changing the result moves the occupant.
		return xform != null ? Util3D.xform(xform, loc) : loc;
	}
}
