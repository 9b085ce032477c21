package inferno.sim.steering.inverse;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.geom.Inter;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Computes things an occupant can "sense". These senses are used by the steering system.
 */
public class Senses implements Serializable {
	static final long									serialVersionUID	= 1;
	private final NearOccs							d_nearOccs;
	/**
	 * Keyed by direction only, ignoring origin, radius, maxDist and filter, so each instance
	 * serves one position. Null results are cached too. Keys must not be mutated after insertion.
	 */
	private final Map<Vector3d, WallHit>		d_wallHits			= new HashMap<Vector3d, WallHit>();
	private final WallSlider						d_wallSlider;

	public Senses(final KB kb, final OccAgent oa, final IParametric3D seekCurve, final WallSlider sliderIn,
			final Predicate<OccAgent> extraFilter, final double fov, final double range)
	{
		// Neighbours are sensed once, here. getNearOccs only filters this snapshot.
		d_nearOccs = senseNearOccs(kb, oa, seekCurve, extraFilter, fov, range);
		// Prevent sliding through closed doors.
		d_wallSlider = sliderIn.tweak(EdgeFilters.rejectAllClosedDoors());
	}

	public WallSlider getWallSlider() {
		return d_wallSlider;
	}

	public WallHit senseNearestWallHit(final KB kb, final double agentRadius, final TriPoint from, final Vector3d dir,
			final double maxDist,
			final Predicate<PathChange> pathFilter)
	{
		if (d_wallHits.containsKey(dir)) {
			return d_wallHits.get(dir);
		}
		final WallHit hit = senseNearestWallHitUncached(kb, agentRadius, from, dir, maxDist, pathFilter);
		d_wallHits.put(dir, hit);
		return hit;
	}

	/**
	 * Find nearest wall hit along given path.
	 *
	 * @return The first WallHit within maxDist from start along vec, or null if such hit is farther than maxDist.
	 */
	public WallHit senseNearestWallHitUncached(final KB kb, final double agentRadius, final TriPoint startL,
			final Vector3d vecL,
			final double maxDist, final Predicate<PathChange> pathFilter)
	{
		if (vecL == null) {
			return null;
		}
		final Mesh mesh = kb.getMesh();
		final TriPoint endL = new TriPoint();
		// The result is a parameter along vecL, infinite when nothing is hit within maxDist.
		final double cellDistWall = mesh.traceMovingSphere(endL, startL, agentRadius, vecL, pathFilter, maxDist);
		if (Double.isInfinite(cellDistWall)) {
			return null;
		}
		// Example: a vecL of length 2 and a parameter of 1.5 give 3.0.
		final double distWall = cellDistWall * vecL.length();
		return new WallHit(distWall, endL);
	}

	/**
	 * Collects occupant hits along the given direction, sorted by time of collision.
	 */
	public void senseNearestOccHits(final KB kb, final OccInfo info, final Vector3d seekDir,
			final List<Pair<OccAgent, Double>> hits)
	{
		final Vector3d newVel;
		// Without a seek direction, the agent is probed as standing still.
		if (seekDir == null) {
			newVel = new Vector3d(0.0, 0.0, 0.0);
		} else {
			newVel = Inter.scale(seekDir, info.cache.maxVel);
		}
		for (final OccAgent other : getNearOccs(info)) {
			final double time = Inter.getOccCollision(info.oa.getPos(), info.radius,
					info.oa.getOcc().height, newVel,
					other.getPos(), other.getCollisionRadius(), other.getOcc().height,
					other.getVel(), 1e-06);
			if (!Double.isInfinite(time)) {
				hits.add(new Pair<OccAgent, Double>(other, time));
			}
		}
		// Sorts the whole list, including entries the caller added earlier, with the earliest
		// collision first.
		Collections.sort(hits, s_occHitComp);
	}

	@SuppressWarnings("boxing")
	private static final Comparator<Pair<OccAgent, Double>>	s_occHitComp	= new Comparator<Pair<OccAgent, Double>>() {
																									public int compare(final Pair<OccAgent, Double> o1,
																											final Pair<OccAgent, Double> o2)
																									{
																										// Double.compare puts NaN times last.
																										return Double.compare(o1.v2, o2.v2);
																									}
																								};

	/** Checks whether first is moving away from second.
	 * @param firstheadingDirOpt if non-null, first's heading is used; otherwise secondHeadingOpt is
	 * 		checked against the direction from second to first.
	 */
	private static boolean movingAway(final OccAgent first, final Vector3d firstheadingDirOpt, final OccAgent second,
			final Vector3d secondHeadingOpt)
	{
		final Vector3d firstToSecond = Util3D.vector(first.getPos(), second.getPos());
		if (firstheadingDirOpt != null) {
			// A perpendicular heading counts as moving away.
			return firstheadingDirOpt.dot(firstToSecond) <= 0.0;
		}
		// Reverse sign.
		firstToSecond.negate();
		// Reached only when the first heading is null, so secondHeadingOpt must then be non-null.
		return secondHeadingOpt.dot(firstToSecond) <= 0.0;
	}

	public Collection<OccAgent> getNearOccs(final OccInfo info) {
		return theUtil.filter(d_nearOccs.occs, info.collisionFilter);
	}

	private static NearOccs senseNearOccs(final KB kb, final OccAgent oa, final IParametric3D seekCurve,
			final Predicate<OccAgent> extraFilter,
			final double fov, final double maxSenseDist)
	{
		// Find surrounding agents.
		// Consider only nearby agents.
		final TriPoint oaPos = oa.getLoc();
		// Filter out self and those behind walls.

		final Mesh geomMesh = kb.getMesh();

		final Predicate<OccAgent> filter = Predicates.and(extraFilter, new Predicate<OccAgent>() {
			@Override
			public boolean test(final OccAgent other) {
				// Can't collide/separate from self.
				if (other == oa) {
					return false;
				}
				final TriPoint otherPos = other.getLoc();
				assert otherPos != null;
				// Line of sight uses zero radius and accepts all edges.
				return !geomMesh.isPathObstructed(oaPos, otherPos, 0.0, EdgeFilters.acceptAll());
			}
		});
		Plane3d[] sensingFrustum;
		// Seek passes PI or 2*PI. Only 2*PI skips the frustum, and PI gets one plane.
		if (fov > Math.PI) {
			// Don't apply a vision frustum.
			sensingFrustum = new Plane3d[0];
		} else {
			// TODO laterFix: Create a better sensing frustum.
			final Vector3d seekDir = seekCurve.getTangent(0.0);
			// Vision is horizontal.
			seekDir.z = 0.0;
			// This check means normalize below never sees a zero vector.
			if (seekDir.lengthSquared() <= 0.0) {
				// No horizontal seek direction, so no frustum can be oriented.
				sensingFrustum = new Plane3d[0];
			} else {
				// Agent can sense occs in front of it, not behind it.
				seekDir.negate();
				seekDir.normalize(); // A frustum's plane must have sign (+/-) pointing inward.
				sensingFrustum = new Plane3d[] {new Plane3d(seekDir, oaPos.p)};
			}
		}
		// The vertical band runs from the agent's z to z plus its height.
		final List<OccAgent> nearOccs = kb.getOccFinder().occsNear(oaPos.p, maxSenseDist, oaPos.p.z, oaPos.p.z
				+ oa.getOcc().height,
				filter, sensingFrustum);
		final NearOccs ret = new NearOccs(nearOccs);
		// Only the selected agent keeps the list as a debug property, and the others clear it.
		if (oa.isSelected()) {
			kb.getProps().setDbg(oa.getOcc(), "nearoccs", nearOccs);
		} else {
			kb.getProps().setDbg(oa.getOcc(), "nearoccs", null);
		}
		return ret;
	}

	/**
	 *
	 * @param v
	 *           Vector to rotate
	 * @param radians
	 *           Angle to rotate by
	 * @param axis
	 *           Vector to rotate around.
	 *           This function is a convenience function that aids in generating the set of directions along
	 *           which we probe separation.
	 *           Returns a rotated vector
	 */
	private static Vector3d rotateVec(final Vector3d v, final double radians, final Vector3d axis,
			final AxisAngle4d axisAngle, final Matrix3d rotatingMatrix) {
		// axisAngle and rotatingMatrix are caller scratch objects and are overwritten. v is
		// copied, not changed.
		axisAngle.set(axis, radians);
		rotatingMatrix.set(axisAngle);
		final Vector3d u = new Vector3d(v);
		rotatingMatrix.transform(u);
		return u;
	}

	/**
	 * Contains all the near OCCs.
	 */
	public static class NearOccs implements Serializable {
		static final long				serialVersionUID	= 1;
		public final List<OccAgent>	occs;

		public NearOccs(final List<OccAgent> occs) {
			this.occs = occs;
		}
	}

	/**
	 * Contains information about the nearest wall hit and its location.
	 */
	public static class WallHit implements Serializable {
		static final long					serialVersionUID	= 1;
		public final double				dist;
		public final TriPoint			loc;

		public WallHit(final double dist, final TriPoint loc) {
			this.dist = dist;
			this.loc = loc;
		}
	}

	public static final String				PROX_FRUS_KEY		= "prox_frustum";
}
