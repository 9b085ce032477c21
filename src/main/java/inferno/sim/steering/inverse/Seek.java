package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * A collision-free seeking steering behavior.
 */
public class Seek implements ISeekCalc, Serializable {
	static final long				serialVersionUID		= 1;
	private static final boolean	SEEKSPEED_CURVATURE	= false;
	private final PathFollow		d_pathFollow;
	private final boolean			d_arrive;
	/**
	 * Stays 0.0 until init runs, and getCost uses it as the speed for directions within 90 degrees
	 * of seek, so call init before getCost each step.
	 */
	private double						d_seekSpeed;
	/**
	 * Set by getSeekDirs and read by isDirectionAllowed, so getSeekDirs must run first in each
	 * step.
	 */
	private boolean					d_travel360;

	public Seek(final KB kb, final OccAgent oa, final IPathPlanner pathPlanner,
			final boolean arrive)
	{
		d_pathFollow = new PathFollow(kb, oa, pathPlanner);
		d_arrive = arrive;
		d_seekSpeed = 0.0;
	}

	public void doorCrossed(final double time, final OccAgent oa, final DoorQueue dq) {
		d_pathFollow.getPathPlanner().doorCrossed(time, oa, dq);
	}

	public PathFollow getPathFollow(final OccAgent oa) {
		return d_pathFollow;
	}

	/**
	 * If (to - from) is a non-zero vector, sets dir = to - from, and returns the length of dir. If (to - from)
	 * is zero, dir is set to 0 and 0.0 is returned.
	 */
	private static double vectorN(final Point3d from, final Point3d to, final Vector3d dir) {
		// The direction points from 'from' to 'to'. safeNormalize makes it unit length and returns
		// the length before normalizing, with 1e-09 as the zero tolerance.
		dir.sub(to, from);
		return Util.safeNormalize(dir, 1e-09);
	}

	public void init(final KB kb, final OccInfo info, final IParametric3D seekCurve) {
		d_seekSpeed = calcSeekSpeed(kb, info, seekCurve);
	}

	private double calcSeekSpeed(final KB kb, final OccInfo info, final IParametric3D seekCurve) {
		return SEEKSPEED_CURVATURE ? calcSeekSpeedCurvature(kb, info, seekCurve) : calcSeekSpeedSimple(kb, info,
				seekCurve);
	}

	private double calcSeekSpeedSimple(final KB kb, final OccInfo info, final IParametric3D seekCurve) {
		// Arriving agents are capped so they can still stop within the seek curve's length. Other
		// agents use the cached max velocity.
		if (d_arrive) {
			// Slow to prepare for destination.
			final double dist = seekCurve.length();
			// vel is whole velocity, including vertical component.
			final double speed = info.oa.getVel().length();
			final double maxSpeedUpAccel = info.oa.getMaxStartAccel(kb);
			double maxSpeed = InvSteerUtil.getMaxVelToStop(kb, info, dist, speed);
			// If we can't speed up or slow down fast enough, then we shouldn't
			// speed up. We enforce this by setting the speed fairly low. It
			// also makes the seeking cost measure more uniform.
			if (maxSpeed > speed
					&& theUtil.lt(OccAgent.calcSpeedupTime(speed, maxSpeed, maxSpeedUpAccel), info.oa.getOcc().reacTime,
							1e-06)) {
				// This only applies when speeding up. If the whole gain would finish within the
				// occupant's reaction time, the seek speed is zero rather than a brief burst.
				maxSpeed = 0.0;
			}
			return maxSpeed;
		} else {
			return info.cache.maxVel;
		}
	}

	private double calcSeekSpeedCurvature(final KB kb, final OccInfo info, final IParametric3D seekCurve) {
		// Find slowdown due to seek curvature. Slow to prepare for curves.
		final OccAgent oa = info.oa;
		// velHoriz represents horizontal velocity. curveDir represents
		// seek
		// curvature.
		final Vector3d velHoriz = new Vector3d(oa.getVel());
		velHoriz.z = 0.0; // Take into account only xy velocity.
		final Vector3d curveDir = seekCurve.getTangent(0.0);
		curveDir.z = 0.0; // Take into account only xy curvature.
		Util.safeNormalize(curveDir, 1e-09);
		final double oldseekSpeed = info.cache.maxVel;
		// Curvature only lowers the speed. It never goes above cache.maxVel.
		double slowSpeed = oldseekSpeed;

		final double maxSpeedUpAccel = oa.getMaxStartAccel(kb);
		final double speed = oa.getVel().length();
		final double maxStopDist = OccAgent.calcStopDist(speed, maxSpeedUpAccel);

		final List<Point3d> seekPoints = new ArrayList<Point3d>();
		d_pathFollow.getSeekPoints(kb, oa.getPos(), maxStopDist, true, true, seekPoints);
		// The curved branch reads seekPoints.get(0), so at least one point is required.
		assert !seekPoints.isEmpty();
		final boolean linear = seekCurve.isLinear();
		if (linear) {
			final double pathSpeed = getMinVel(kb, info, maxSpeedUpAccel, speed, oa.getPos(), 0, seekPoints);
			if (pathSpeed < oldseekSpeed) {
				slowSpeed = pathSpeed;
			}
		} else {
			// The arc and the connector from the first seek point onward are rated separately. The
			// connector starts at the agent-to-first-point distance, and the slower of the two
			// wins.
			final double arcMinSpeed = getMinVel(kb, info, maxSpeedUpAccel, speed, seekCurve);
			final double connectorMinSpeed = getMinVel(kb, info, maxSpeedUpAccel, speed, seekPoints.get(0),
					oa.getPos().distance(seekPoints.get(0)), seekPoints.subList(1, seekPoints.size()));
			final double pathSpeed = Math.min(arcMinSpeed, connectorMinSpeed);
			if (pathSpeed < oldseekSpeed) {
				slowSpeed = pathSpeed;
			}
		}
		return slowSpeed;
	}

	private static double getMinVel(final KB kb, final OccInfo info, final double maxSpeedUpAccel,
			final double speed, final IParametric3D toSlowCurve)
	{
		double speedCalc = speed;
		final OccAgent oa = info.oa;
		IParametric3D toSlow = toSlowCurve;
		// The quadratic is rebuilt from the agent's position, with a control point 0.01 along
		// horizontal velocity, so the rated curvature follows the current heading. With zero
		// horizontal velocity, that point equals the position.
		if (toSlow instanceof Spline3D.Quadratic) {
			final Spline3D.Quadratic orig = (Spline3D.Quadratic) toSlow;
			// For a quadratic curve, compute curvature of same arc for velocity vector instead.
			final Vector3d dir = new Vector3d(info.oa.getVel());
			dir.z = 0.0; // Take into account only xy velocity.
			Util.safeNormalize(dir, 1e-09);
			final double dt = 0.01;
			dir.scale(dt);
			final Point3d midVel = Util3D.add(oa.getPos(), dir);
			toSlow = Util.newCurve(oa.getPos(), midVel, orig.getC2(), orig.getP2());
		}
		// Samples t = 1/15 through 15/15. For example, i = 0 gives t of about 0.067 and i = 14
		// gives t = 1.0. t = 0 is left out because the agent's position is passed as pathStart.
		final int kNumPoint = 15;
		final List<Point3d> toSlowPoints = new ArrayList<Point3d>(kNumPoint);
		for (int i = 0; i < kNumPoint; i++) {
			final double t = (i + 1) / (double) kNumPoint;
			final Point3d pt = toSlow.get(t);
			toSlowPoints.add(pt);
		}
		return getMinVel(kb, info, maxSpeedUpAccel, speedCalc, oa.getPos(), 0, toSlowPoints);
	}

	static private Shape toShape(final IParametric3D curve) {
		// Drops z. For a quadratic only C1 is used. Any other non-spline curve becomes a segment
		// from t = 0 to t = 1.
		if (curve instanceof Spline3D.Quadratic) {
			final Spline3D.Quadratic q = (Spline3D.Quadratic) curve;
			return new QuadCurve2D.Double(q.getP1().x, q.getP1().y, q.getC1().x, q.getC1().y, q.getP2().x, q.getP2().y);
		} else if (curve instanceof Spline3D.Cubic) {
			final Spline3D.Cubic q = (Spline3D.Cubic) curve;
			return new CubicCurve2D.Double(q.getP1().x, q.getP1().y, q.getC1().x, q.getC1().y, q.getC2().x, q.getC2().y,
					q.getP2().x, q.getP2().y);
		} else {
			final Point3d s = curve.get(0.0);
			final Point3d e = curve.get(1.0);
			return new Line2D.Double(s.x, s.y, e.x, e.y);
		}
	}

	/**
	 * Returns a maximum/safe velocity to traverse a path from pathStart through points, starting with speedInit
	 * (m/s), where pathStart lies startDist along the path.
	 */
	private static double getMinVel(final KB kb, final OccInfo info, final double maxSpeedUpAccel,
			final double speedInit,
			Point3d pathStart, final double startDist, final List<Point3d> points)
	{
		double speedCalc = info.cache.maxVel;
		final double agentRadius = info.oa.getRadius();
		double pathDist = startDist;
		double prevDist = 0.0;
		final Vector3d outDir = new Vector3d();
		final Vector3d inDir = new Vector3d();
		final Vector3d totaldir = new Vector3d();
		final int size = points.size();
		// Each point except the last is a turn between its incoming and outgoing segments.
		for (int i = 0; i < size - 1; i++) {
			// Compute minimum velocity for each turn to be safe.
			final Point3d point = points.get(i);
			// A prevDist of zero means there is no incoming segment yet. A point on top of
			// pathStart is skipped without moving pathStart.
			if (prevDist == 0.0) {
				prevDist = vectorN(point, pathStart, inDir);
				if (theUtil.eq0(prevDist, 1e-06)) {
					continue;
				}
			}
			// A zero-length outgoing segment is skipped, and inDir, prevDist and pathStart carry
			// over.
			final double curveDist = vectorN(point, points.get(i + 1), outDir);
			if (theUtil.eq0(curveDist, 1e-06)) {
				continue;
			}
			// Should probably divide pathLength between points[i] and points[i+1] at agent.
			pathDist += prevDist;
			// Both vectors are unit length, with inDir pointing back. The dot is 1 + cos of the
			// angle between them: 0 on a straight run (no limit), 1 at a right angle, 2 at a
			// reversal.
			totaldir.add(outDir, inDir);
			final double minDirDot = outDir.dot(totaldir);
			if (theUtil.gt0(minDirDot, 1e-06)) {
				final double minDirLength = totaldir.length();
				// The radius is capped by the agent radius and by half of each adjacent segment,
				// so neighbouring turns don't share length.
				final double limitDist = Math.min(Math.min(agentRadius, curveDist * 0.5), prevDist * 0.5);
				// This equals limitDist * sqrt(2 / dot). Example: a right angle with limitDist
				// 0.25 gives lim of about 0.354. With accel 1, turnVel is about 0.59.
				final double lim = limitDist * minDirLength / minDirDot;
				final double turnVel = Math.sqrt(maxSpeedUpAccel * lim);
				// Turns that allow at least the max velocity impose nothing.
				if (turnVel <= info.cache.maxVel) {
					final double curveVel = InvSteerUtil.getMaxVel(kb, info, speedInit, turnVel, pathDist);
					if (curveVel < speedCalc) {
						speedCalc = curveVel;
					}
				}
			}
			pathStart = point;
			prevDist = curveDist;
			// Turn outDir around since it's now inDir for the next iteration.
			inDir.negate(outDir);
		}
		return speedCalc;
	}

	public Separation getSeparation(final KB kb, final OccAgent oa) {
		return new Separation(kb, oa, false);
	}

	public double getSensingFOV(final KB kb, final OccAgent oa) {
		// Waiting or slow agents sense all around. Senses skips its frustum only when fov exceeds
		// PI.
		if (oa.isWaiting() || isSlow(kb, oa)) {
			return Math.PI * 2;
		}
		return Math.PI;
	}

	public SeekCurve generateSeekCurve(final KB kb, final OccAgent oa) throws LostException {
		return InvSteerUtil.generateSeekCurve(kb, oa, d_pathFollow);
	}

	public boolean isSeeking(final KB kb, final OccInfo info, final SeekCurve seekCurve) {
		// Non-arriving seeks never finish. Arriving ones stop once the start tangent's squared
		// length is within 1e-09.
		if (!d_arrive) {
			return true;
		}
		return theUtil.gt0(seekCurve.curve.getTangent(0.0).lengthSquared(), 1e-09);
	}

	public Vector3d[] getSeekDirs(final KB kb, final OccInfo info, final SeekInfo seekInfo,
			final Separation separation)
	{
		d_travel360 = getTravel360(kb, info, separation);
		Vector3d seekDir = seekInfo.seekCurve.getTangent(0.0);
		if (Util3D.safeNormalize(seekDir, 1e-09) == 0.0) {
			// Seek is currently "done", but choose a default direction to seek in anyway.
			seekDir = info.oa.getDirFacing();
		}
		// Exactly one of the first two samples is 0.0 and the other NaN, chosen by
		// seekInfo.seeking.
		final double ignoreSeek = seekInfo.seeking ? 0.0 : Double.NaN;
		final double maintainSeek = seekInfo.seeking ? Double.NaN : 0.0;
		final double[] angles;
		// With 360 travel, nine samples span both sides in 45-degree steps up to 180. Otherwise
		// there are four forward offsets of 30 and 60 degrees.
		if (d_travel360) {
			angles = new double[] {ignoreSeek, maintainSeek, Math.toRadians(-45), Math.toRadians(45), Math.toRadians(
					-90),
					Math.toRadians(90), Math.toRadians(-135), Math.toRadians(135), Math.toRadians(180)};
		} else {
			angles = new double[] {ignoreSeek, maintainSeek, Math.toRadians(-30), Math.toRadians(30), Math.toRadians(
					-60),
					Math.toRadians(60)};
		}
		return InvSteerUtil.generateSampleDirs(kb, info.oa, seekDir, angles);
	}

	private boolean getTravel360(final KB kb, final OccInfo info, final Separation separation) {
		// Any one condition is enough: waiting while separating, outranking an influencing
		// occupant per compareLevels, or moving slowly.
		if (info.oa.isWaiting() && separation.isSeparating()) {
			return true;
		}
		for (final OccAgent other : separation.getInfluencingOccs()) {
			if (OccPriority.compareLevels(info.priority, other.getPriority(kb)) > 0) {
				return true;
			}
		}
		return isSlow(kb, info.oa);
	}

	public double[] getCost(final KB kb, final OccInfo info, final Senses senses, final SeekInfo seekInfo,
			final Vector3d seekDir,
			final Vector3d dir)
	{
		// The result is {angle cost, speed}, where the cost is 0 when aligned with seek and 1 when
		// opposite.
		if (dir == null && seekDir == null) {
			return new double[] {0, 0};
		}
		if (dir == null) {
			// Avoid a jerky stop, opt for some deceleration, which will be taken care of later.
			return new double[] {0.5, 0};
		}
		if (seekDir == null) {
			// Maximize our chances of getting out of this tight spot ASAP (value >> 0).
			return new double[] {0.5, info.cache.maxVel};
		}
		final double angle = dir.angle(seekDir);
		// Honor the speed constraint (for curves), but reward ourselves for not moving.
		double maxVel = d_seekSpeed;
		// Example: 60 degrees off seek costs 1/3 at d_seekSpeed, while 120 degrees costs 2/3 at
		// the full cached max velocity.
		if (theUtil.eq(angle, 0.5 * Math.PI, 1e-06)) {
			// Avoid a jerky stop, opt for some deceleration, which will be taken care of later.
			return new double[] {0.5, maxVel};
		} else if (angle > 0.5 * Math.PI) {
			// Always prefer at least some motion when traveling away from seek anchor.
			maxVel = info.cache.maxVel;
		}
		return new double[] {angle / Math.PI, maxVel};
	}

	public boolean isDirectionAllowed(final KB kb, final OccAgent oa, final Vector3d seekDir,
			final Vector3d limitedDir)
	{
		if (d_travel360 || seekDir == null || limitedDir == null) {
			// No directional constraints.
			return true;
		}
		// Perpendicular directions count as allowed.
		return seekDir.dot(limitedDir) >= 0.0;
	}

	/**
	 * @param kb
	 * @param oa
	 * @return Agent's current speed as a fraction of its max velocity.
	 */
	private static double getSpeedFraction(final KB kb, final OccAgent oa) {
		return oa.getVel().length() / OccAgent.getMaxVel(kb, oa.getOcc());
	}

	private boolean isSlow(final KB kb, final OccAgent oa) {
		return isSlow(oa, getSpeedFraction(kb, oa));
	}

	private boolean isSlow(final OccAgent oa, final double speedFraction) {
		// The test is inclusive, so a speed of exactly slowFactor of max velocity counts as slow.
		return speedFraction <= oa.getOcc().slowFactor;
	}

	/** @return True if speedFraction is at most 1. */
	private static boolean isMedium(final double speedFraction) {
		return speedFraction <= 1.0;
	}
}
