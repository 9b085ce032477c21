/*
 * Shared helpers for inverse steering. They sample candidate headings around an ideal direction
 * and build an approximate seek curve toward the path follower's seek point. They cap speeds so an
 * agent can stop within a distance, and compare two agents' priorities. Raised-priority filters
 * come from the InvSteerMeta on each agent's last steer, with DEF_META as the fallback.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.data2.TriPoint;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.ISeekGoal;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

public class InvSteerUtil {
	/**
	 * Fallback meta for agents whose last steer carries no InvSteerMeta: both times are zero and
	 * the filter comes from Filters.rejectAll().
	 */
	private static final InvSteerMeta DEF_META = new InvSteerMeta(0, 0, Filters.rejectAll());
	
	/**
	 * Limits a cost to [0, 1], so 1.5 becomes 1 and -0.2 becomes 0. NaN fails both tests and comes
	 * back as NaN.
	 */
	public static double clampCost(double d) {
		return d > 1 ? 1 : d < 0 ? 0 : d;
	}

	/**
	 * The ideal direction is first projected along Z onto the plane of the agent's current
	 * triangle. Each angle then rotates that projection about the triangle normal. The result
	 * array is parallel to angles.
	 */
	public static Vector3d[] generateSampleDirs(KB kb, OccAgent oa, Vector3d idealDir, double[] angles) {

		TriPoint curLoc = oa.getLoc();

		Vector3d projDir = Util.projectAlongZ(curLoc.tri.plane, idealDir);

		// Scratch objects shared by every rotation in the loop; rotateVec overwrites both on each
		// call.
		AxisAngle4d a4d = new AxisAngle4d();
		Matrix3d m = new Matrix3d();
		Vector3d[] sampleVec = new Vector3d[angles.length];

		for(int i = 0; i < angles.length; ++i) {	//pre generate seek dirs
			double angle = angles[i];
			// A NaN angle leaves a null slot, and a zero angle reuses the projDir instance itself,
			// so callers must not mutate entries.
			if(Double.isNaN(angle))
				sampleVec[i] = null;
			else if(angle == 0)
				sampleVec[i] = projDir;
			else
				sampleVec[i] = rotateVec(projDir, curLoc.tri.normal, angle, a4d, m);
		}

		return sampleVec;
	}


	/**
	 * Builds a rotation matrix from the axis and angle, then writes the result into a new vector,
	 * so v is left unchanged.
	 */
	public static Vector3d rotateVec(Vector3d v, Vector3d normal, double angle, AxisAngle4d a4d, Matrix3d m) {
		a4d.set(normal, angle);
		m.set(a4d);
		Vector3d consVec = new Vector3d();
		m.transform(v, consVec);
		return consVec;
	}

	public static SeekCurve generateSeekCurve(KB kb, OccAgent oa, PathFollow pathFollow) throws LostException {
		//create approx bezier curve to seek target
		final Predicate seekTrans;
		// planPath must run first, because the transient edge filter and the seek point are read
		// from the planner and follower afterwards.
		pathFollow.planPath(kb, oa);
		seekTrans = pathFollow.getPathPlanner().getTransientEdgeFilter(kb, oa);

		TriPoint curLoc = oa.getLoc();

		TriPoint seekPt = pathFollow.getSeekPt();

		Point3d seekPtTemp = new Point3d(seekPt.p.x, seekPt.p.y, curLoc.p.z);	//project z onto agent's z, for approx curve

		Vector3d initialDir = SteerUtil.getPredictDir(oa, pathFollow);
		initialDir.z = 0;	//simplify by doing approx curves on 2D only
		Util.safeNormalize(initialDir, 1e-9);

		// When the flattened seek point sits on the agent, there is no distance to curve over. A
		// unit-length line along the predicted direction is used instead.
		if(curLoc.p.epsilonEquals(seekPtTemp, 1e-6)) {
			LineSeg3D line = new LineSeg3D(curLoc.p, Util3D.add(curLoc.p, initialDir));
			return Util.generateSeekCurve(kb, oa, line, seekTrans);
		} else {
			// The control offset is 0.391 of the distance, capped at two radii. At distance 10 and
			// radius 0.25, that gives 3.91, capped to 0.5.
			double b = .391 * seekPtTemp.distance(curLoc.p);
			double cap = oa.getRadius() * 2;
			if(b > cap)
				b = cap;
			// p2 backs off from the seek point against the initial direction by b, and it is
			// passed as the middle point of the curve.
			Point3d p0 = curLoc.p, p1 = seekPtTemp, p2 = Util3D.sub(seekPtTemp, Util3D.scale(initialDir, b));

			assert theUtil.eq(p0.z, p2.z, 1e-6) && theUtil.eq(p0.z, p2.z, 1e-6) && theUtil.eq(p0.z, p1.z, 1e-6);

			return Util.generateSeekCurve(kb, oa, Util.newCurve(p0, p2, p1), seekTrans); 
		}
	}

	public static InvSteerMeta getSteerMeta(OccAgent oa) {
		Steer lastSteer = oa.getLastSteer();

		if(lastSteer != null && lastSteer.meta instanceof InvSteerMeta)
			return (InvSteerMeta)lastSteer.meta;
		else
			return DEF_META;
	}

	/**
	 * Uses the agent's current speed as the initial velocity.
	 */
	public static double getMaxVelToStop(KB kb, OccInfo oInfo, double extrapDist) {
		return getMaxVelToStop(kb, oInfo, extrapDist, oInfo.oa.getVel().length());
	}

	/** 
	 * 
	 * Cap/minimize our forward projected trajectory -- don't want any higher velocity,
	 * because we want to smoothly stop asymptotically 
	 * 
	 * calculate top speed that we can accelerate to
	 * that will stop within extrapDist
	 * 
	 * @param oInfo 
	 * @param extrapDist 
	 * @param initVel 
	 */
	public static double getMaxVelToStop(KB kb, OccInfo oInfo, double extrapDist, double initVel) {

		// A zero distance always yields zero, before any acceleration limit is consulted.
		if(extrapDist == 0)
			return 0;

		double maxVel = OccAgent.calcMaxVelToStop(initVel, oInfo.oa.getMaxStopAccel(kb), extrapDist);

		//if we can't accelerate, go asymptotically towards stopping
		if(maxVel < initVel) {
			maxVel = 0;
		}

		//cap by max agent's velocity
		maxVel = Math.min(maxVel, oInfo.cache.maxVel);
		return maxVel;
	}

	public static double getMaxVel(KB kb, OccInfo oInfo, double goalVel, double initVel, double extrapDist) {
		if(extrapDist == 0)
			return 0;

		double startA = oInfo.oa.getMaxStartAccel(kb);
		double stopA = oInfo.oa.getMaxStopAccel(kb);

		// Only starting from rest with equal start and stop acceleration takes the stopping path.
		// Otherwise the general calculation runs.
		if(initVel == 0) {	//starting from rest with uniform accel - treat as stopping calc
			if(startA == stopA)
				return getMaxVelToStop(kb, oInfo, extrapDist);
		}

		double maxVel = OccAgent.calcMaxVel(goalVel, initVel, startA, stopA, extrapDist);

		// Returning initVel here skips the cap by cache.maxVel.
		if(maxVel < goalVel || maxVel < initVel) {
			return initVel;	//do not accelerate
		}

		maxVel = Math.min(maxVel, oInfo.cache.maxVel);
		return maxVel;
	}

	/**
	 * True when the other agent stands inside this agent's current goal, or when their current
	 * goals overlap.
	 */
	public static boolean isInGoalSpace(KB kb, OccAgent agent, OccAgent otherAgent) {
		ISeekGoal seekGoal = agent.getCurrentSeekGoal();
		ISeekGoal otherSeekGoal = otherAgent.getCurrentSeekGoal();

		if(seekGoal.contains(otherAgent.getLoc()) || GoalUtil.overlap(kb, agent, seekGoal, otherAgent, otherSeekGoal)) {
			return true;
		}
		return false;
	}


	/**
	 * Checks the other agent's previous goal, which the assert requires to be non-null, against
	 * this agent's current goal.
	 */
	public static boolean isLeavingGoalSpace(KB kb, OccAgent agent, OccAgent otherAgent) {
		ISeekGoal seekGoal = agent.getCurrentSeekGoal();
		ISeekGoal prevOtherSeekGoal = otherAgent.getPreviousSeekGoal();
		assert prevOtherSeekGoal != null;

		if(GoalUtil.overlap(kb, agent, seekGoal, otherAgent, prevOtherSeekGoal)
				) {
			return true;
		}
		return false;
	}

	/**
	 * Our side uses the priority and filter cached in oInfo. The other side reads its priority
	 * from the knowledge base and its filter from its last steer's meta.
	 */
	public static int compare(KB kb, OccInfo oInfo, OccAgent other) {
		return OccPriority.compare(oInfo.oa, oInfo.priority, oInfo.raisedPriorityFilter, other, other.getPriority(kb), InvSteerUtil.getRaisedPriorityFilter(other));
	}

	public static Predicate<OccAgent> getRaisedPriorityFilter(OccAgent oa) {
		return getSteerMeta(oa).raisedPriorityFilter;
	}

}
