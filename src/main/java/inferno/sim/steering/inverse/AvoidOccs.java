/*
 * Scores a candidate move direction against nearby occupants, returning a cost and a speed limit.
 * The constructor decides once whether the seeking agent outranks every close occupant ahead.
 * getCost senses the hits along the direction and turns the first hit time into a distance at
 * cached max speed. It maps that distance to a cost using separation bands or stopping distance,
 * and can also collect blocking occupants. getFreePass and the private compare chain rank right of
 * way by explicit priority, waiting, leaving goal space, counterflow, and who reaches the crossing
 * of paths first.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Inverse avoid occupants cost calculator.
 *
 */
public class AvoidOccs implements Serializable {

	static final long serialVersionUID = 1L;
	
	/**
	 * Fixed at construction; true only when seeking and no occupant ahead within separation range
	 * makes InvSteerUtil.compare negative.
	 */
	private final boolean d_highestPriorityForSeek;
	
	public AvoidOccs(KB kb, OccInfo oi, Senses senses, SeekInfo si, double sepDist) {
		boolean _highestPriorityForSeek;
		if( si.seeking ) {
			// The start tangent of the seek curve serves as the forward direction; only its sign
			// against vec matters below.
			Vector3d seekDir = si.seekCurve.getTangent(0);
			seekDir.normalize();

			_highestPriorityForSeek = true;
			
			Vector3d vec = new Vector3d(); 
			for(OccAgent nearOa : senses.getNearOccs(oi)) {
				vec.sub(nearOa.getPos(), oi.oa.getPos());
				// Only occupants in front of the agent along the seek direction are considered.
				if( vec.dot(seekDir) > 0 ) {
					// The gap is center distance minus both radii, compared with the per-pair
					// separation distance.
					if( nearOa.getPos().distance(oi.oa.getPos()) - oi.radius - nearOa.getCollisionRadius() < Separation.getSepDist(kb, oi, nearOa, sepDist) ) {
						if( InvSteerUtil.compare(kb, oi, nearOa) < 0 ) {
							_highestPriorityForSeek = false;
							break;
						}
					}
				}
			}
		}
		else
			_highestPriorityForSeek = false;
		
		d_highestPriorityForSeek = _highestPriorityForSeek;
	}
	
	public static double getSensingRadius(KB kb, OccInfo oi, double sepDist) {
		double vel = oi.oa.getVel().length();
		// Own radius plus near and far hit distances; for example 0.25 + (0.3 sep + 0.5 stop) +
		// 1.0 = 2.05.
		return oi.radius + getMinHitDist(kb, oi.oa, vel, true, sepDist) + getMaxHitDist(kb, oi.oa, vel);
	}
	
	private static double getMinHitDist(KB kb, OccAgent oa, double vel, boolean doSep, double sepDist) {
		/* The separation distance when separating, plus the stopping distance at the given velocity.
		 */
		double dist = doSep ? sepDist : 0;
		dist += OccAgent.calcStopDist(vel, oa.getMaxStopAccel(kb));
		return dist;
	}
	
	private static double getMaxHitDist(KB kb, OccAgent oa, double vel) {
		/* The larger of the stopping distance at maximum speed and the distance covered
		 * during the collision response time.
		 */
		double dist1 = OccAgent.calcStopDist(OccAgent.getMaxVel(kb, oa.getOcc()), oa.getMaxStopAccel(kb));
		// The far distance is at least the distance covered in the response time; at 1.2 m/s and
		// 0.5 s, that is 0.6.
		dist1 = Math.max(dist1, vel * oa.getOcc().collisionResponseTime);
		return dist1;
	}
	
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d nearestFreeDir,
							boolean doingSep, double sepDist, List<OccAgent> eligibleOccs) {
		
		// No free direction is the worst choice for the top-priority seeker: full cost and zero
		// speed.
		if( nearestFreeDir == null && d_highestPriorityForSeek ) {
			return new double[]{1, 0};
		}
		
		// Filled with (occupant, hit time) pairs; the first entry is treated as the one that
		// decides the cost.
		List<Pair<OccAgent,Double>> hits = new ArrayList(2);
		senses.senseNearestOccHits(kb, oi, nearestFreeDir, hits);
		// Nothing is hit along the direction, so there is no cost and the full cached max speed.
		if( hits.isEmpty() )
			return new double[]{0, oi.cache.maxVel};
		
		Pair<OccAgent,Double> p = hits.get(0);
		double hitDist = getHitDist(kb, oi, nearestFreeDir, p.v1, p.v2);
		
		Vector3d seekDir = si.seekCurve.getTangent(0);
		
		double[] cost = getCost(kb, oi, p.v1, hitDist, doingSep, sepDist);
		
		// A top-priority seeker moving against its seek tangent gets full cost but keeps the
		// computed speed limit.
		if( d_highestPriorityForSeek && seekDir.dot(nearestFreeDir) < 0 )
			return new double[]{1, cost[1]};
		
		// A zero-cost result returns before eligibleOccs is touched.
		if( cost[0] == 0 )
			return cost;
		
		// The first hit is always recorded, without duplicates. When it blocks fully (cost ≥ 1),
		// later hits are added while each also costs ≥ 1, and the first one that doesn't ends the
		// scan.
		if( eligibleOccs != null ) {
			if( !eligibleOccs.contains(p.v1) )
				eligibleOccs.add(p.v1);
			
			if( cost[0] >= 1 ) {
				for(int ix = 1; ix < hits.size(); ++ix) {
					p = hits.get(ix);
					if( !eligibleOccs.contains(p.v1) ) {
						double dist = getHitDist(kb, oi, nearestFreeDir, p.v1, p.v2);
						if( getCost(kb, oi, p.v1, dist, doingSep, sepDist)[0] >= 1 )
							eligibleOccs.add(p.v1);
						else
							return cost;
					}
				}
			}
		}
		
		return cost;
	}
	
	private static double[] getCost(KB kb, OccInfo oi, OccAgent hitOa, double dist, boolean doingSep, double defaultSepDist) {
		// The hit is already touching, so the cost is full and the speed is zero.
		if( theUtil.eq0(dist, 1e-6) ) {
			return new double[]{1, 0};
		}
		// The separation band applies to this hit only when separating and InvSteerUtil.compare is
		// not negative for it.
		boolean doingSepHit = doingSep && InvSteerUtil.compare(kb, oi, hitOa) >= 0;
		double vel = oi.oa.getVel().length();
		if( doingSepHit ) {
			double sepDist = Separation.getSepDist(kb, oi, hitOa, defaultSepDist);
			double minDist = getMinHitDist(kb, oi.oa, vel, doingSep, sepDist);
			double maxDist = minDist + getMaxHitDist(kb, oi.oa, vel);
			
			// The cost is 1 at minDist and falls linearly to 0 at maxDist; with minDist 1, maxDist
			// 3 and dist 2 it is 0.5.
			double maxCost = InvSteerUtil.clampCost(KnownFuncs.linInterp(minDist,	1,
										maxDist, 0, dist));

			// Limits speed so the agent can stop before entering the separation band.
			double remDist = Math.max(0, dist - minDist);
			double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, remDist);
			
			return new double[]{maxCost, maxVel};
		}
		else {
			// The 1e-6 floor keeps the speed strictly positive. The ratio stopDist/dist (0.5/2 =
			// 0.25) exceeds 1 inside stopping distance before clampCost is applied.
			double speed = Math.max(1e-6, oi.oa.getVel().length());
			double stopDist = OccAgent.calcStopDist(speed, oi.oa.getMaxStopAccel(kb));
			double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, dist);
			return new double[]{InvSteerUtil.clampCost(stopDist/dist), maxVel};
		}
	}

	/**
	 * Hit time becomes distance as if travelling at cached max speed. A non-positive time means
	 * contact (0), and a null direction means no approach (infinity).
	 */
	private static double getHitDist(KB kb, OccInfo oi, Vector3d dir, OccAgent hitOa, double hitTime) {
		if( hitTime <= 0 )
			return 0;
		
		if( dir == null )
			return Double.POSITIVE_INFINITY;
		
		return Math.max(0,  oi.cache.maxVel*hitTime);
	}
	
	/**
	 * Either a pass with no occupant, or a refusal naming the first occupant found to block.
	 */
	public static class FreePassResult
	{
		public final boolean	freePass;
		public final OccAgent	avoidOcc;
		
		private FreePassResult(boolean freePass, OccAgent avoidOcc) {
			this.freePass = freePass;
			this.avoidOcc = avoidOcc;
		}
		
		public static FreePassResult noPass(OccAgent avoidOcc) {
			return new FreePassResult(false, avoidOcc);
		}
		
		public static FreePassResult pass() {
			return new FreePassResult(true, null);
		}
	}
	
	/**
	 * Does agent have priority over all other agents?
	 */
	public static FreePassResult getFreePass(KB kb, OccAgent agent, OccAgent[] occs, SeekInfo seekInfo) {
		// With no occupants to defer to, the agent always passes.
		if( occs.length == 0 )
			return FreePassResult.pass();
		
		Vector3d pathDir = getNormalizedPathTan(agent.getSeekCurve());
		
		double priority = agent.getOcc().priority;
		
		Predicate<OccAgent> raisedPriorityFilter = InvSteerUtil.getRaisedPriorityFilter(agent);
		for(int ix = 0; ix < occs.length; ++ix) {
			OccAgent nearOa = occs[ix];

			// A positive result from either comparison means the agent yields, so a pass requires
			// every neighbour to rank strictly below it.
			int cres = OccPriority.compare(agent, priority, raisedPriorityFilter,
								nearOa, nearOa.getPriority(kb), InvSteerUtil.getRaisedPriorityFilter(nearOa));
			if( cres > 0 )
				return FreePassResult.noPass(nearOa);
			
			// On a priority tie the right-of-way comparison decides, and a tie there also denies
			// the pass.
			if( cres >= 0 && compare(kb, agent, pathDir, nearOa) >= 0 )
				return FreePassResult.noPass(nearOa);
		}
		
		return FreePassResult.pass();
	}

	/** Determine which of two agents has priority right of way.
	 * Agent1 waiting/parking loses to all others.
	 * Agent2 waiting/parking gets avoided unless agent1 is urgently going there.
	 * Assumes difference in priority is already taken into account.
	 * @see OccPriority#compareStrict
	 */
	private static int compare(KB kb, OccAgent agent1, Vector3d dir1, OccAgent agent2) {
		// A waiting agent1 always yields, returning 1.
		if( agent1.isWaiting() )
			return 1;
		
		// agent1 yields to a waiting agent2 only when agent1 is in agent2's goal space and
		// agent1's goal is not urgent; otherwise agent2 is the one avoided.
		if( agent2.isWaiting() )
			return InvSteerUtil.isInGoalSpace(kb, agent1, agent2) && !isGoalUrgent(kb, agent1) ? 1 : - 1;
		
		// Strict priority only breaks a zero from the seeking comparison.
		int cmp = compareSeekingOccs(kb, agent1, dir1, agent2);
		if( cmp == 0 )
			cmp = OccPriority.compareStrict(agent1.getPriority(kb), agent2.getPriority(kb));
		
		return cmp;
	}
	
	private static boolean isGoalUrgent(KB kb, OccAgent oa) {
		return oa.getCurrentSeekGoal().isUrgent(kb, oa);
	}
	
	/**
	 * Get priority between two seeking occupants.
	 */
	private static int compareSeekingOccs(KB kb, OccAgent agent1, Vector3d dir1, OccAgent agent2) {
		// When exactly one agent is leaving the other's goal space, that decides it, with the
		// leaving agent getting 1.
		boolean isLeaving1 = InvSteerUtil.isLeavingGoalSpace(kb, agent1, agent2);
		boolean isLeaving2 = InvSteerUtil.isLeavingGoalSpace(kb, agent2, agent1);
		if( isLeaving1 && !isLeaving2 )
			return 1;
		
		if( isLeaving2 && !isLeaving1 )
			return -1;

		Vector3d dir2 = getNormalizedPathTan(agent2.getSeekCurve());
		// An agent without a usable path tangent yields to one that has one.
		if( dir1 == null && dir2 == null )
			return 0;
		
		if( dir1 == null )
			return 1;
		
		if( dir2 == null )
			return -1;
		
		// True while agent2's tRaisedPriorityBegin lies after the current sim time; in the
		// counterflow and converging cases below, this makes agent1 win (-1).
		boolean isSeekCurveRaisedPriority = InvSteerUtil.getSteerMeta(agent2).tRaisedPriorityBegin > kb.getCurrentSimTime();
		
		boolean isCounterflow = getCounterflowStatus(kb, agent1, dir1, agent2, dir2);
		if( isCounterflow ) {
			if( isSeekCurveRaisedPriority )
				return -1;

			// In counterflow a moving agent beats a stationary one, and agent1 wins if both are
			// still; if both move, the geometry below decides.
			boolean isVel1 = theUtil.gt0(agent1.getVel().lengthSquared(), 1e-12);
			boolean isVel2 = theUtil.gt0(agent2.getVel().lengthSquared(), 1e-12);
			if( isVel1 && !isVel2 )
				return -1;
			else if( !isVel1 && isVel2 )
				return 1;
			else if( !isVel1 && !isVel2 )
				return -1;
		}
		
		// Gives the parameters of closest approach along each path line. When both are positive,
		// the agent with the smaller one gets there first and wins; t1 = 2 and t2 = 5 gives -1.
		double[] neardists = Inter3D.lineLineProximityT(agent1.getPos(), dir1, agent2.getPos(), dir2, 1e-6);
		if( neardists != null && neardists[0] > 0 && neardists[1] > 0 ) {
			if( isSeekCurveRaisedPriority )
				return -1;

			return Double.compare(neardists[0], neardists[1]);
		}
		
		Vector3d agentVec = Util3D.vectorN(agent1.getPos(), agent2.getPos());
		// Same-direction flow: agent2 ahead along dir1 makes agent1 yield (1), and agent2 behind
		// makes agent1 win (-1).
		if( !isCounterflow )
			return (int)Math.signum( dir1.dot(agentVec) );
		
		if( isSeekCurveRaisedPriority )
			return -1;
		
		// Counterflow with agent2 ahead: the agent heading more directly at the other yields, by
		// comparing agent1's dot with agent2's.
		double dotAgentVecDir1 = agentVec.dot(dir1);
		if( dotAgentVecDir1 > 0 )
			return Double.compare(dotAgentVecDir1, -agentVec.dot(dir2));
		
		return -1;
	}
	
	/**
	 * Check if agent1 is travelling in a direction opposite to agent 2 in the path corridor.
	 * Return true if agents are likely approaching each other in a counter-flow situation.
	 */
	private static boolean getCounterflowStatus(KB kb, OccAgent agent1, Vector3d dir1, OccAgent agent2, Vector3d dir2) {
		// Identical door pairs mean no counterflow. The same first element with a different second
		// element counts as counterflow.
		Pair targetDoor1 = agent1.getTargetDoor(true);
		Pair targetDoor2 = agent2.getTargetDoor(false);
		if( targetDoor1 != null && targetDoor2 != null ) {
			if( targetDoor1.equals(targetDoor2) )
				return false;
			
			if( targetDoor1.v1 == targetDoor2.v1 && targetDoor1.v2 != targetDoor2.v2 )
				return true;
		}
		
		// Agents on different current nodes are never treated as in counterflow past the door
		// test.
		if( agent1.getOcc().curNode != agent2.getOcc().curNode )
			return false;
		
		Boolean isCounterflow = getCounterflowStatusPath(kb, agent1, dir1, agent2, dir2);
		if( isCounterflow != null )
			return isCounterflow;
		
		// Fallback: the path directions point more than perpendicular apart, within a 1e-9
		// tolerance.
		return theUtil.lt0(dir1.dot(dir2), 1e-9);
	}
	
	/**
	 * Tests path directions near each other in agent direction.
	 * Return null if conclusion can't be reached.
	 */
	private static Boolean getCounterflowStatusPath(KB kb, OccAgent agent1, Vector3d dir1, OccAgent agent2, Vector3d dir2) {
		List<Point3d> seekPts = new ArrayList();
		// Samples agent1's path out to twice the gap between the agents, so the stretch near
		// agent2 is covered.
		double length = agent1.getPos().distance(agent2.getPos()) * 2;
		PathFollow pathFollow = agent1.getPathFollow();
		pathFollow.getSeekPoints(kb, agent1.getPos(), length, false, true, seekPts);
		if( seekPts.isEmpty() )
			return null;
		
		Point3d pos2 = agent2.getPos();
		List<Point3d[]> nearestSegs = new ArrayList(2);
		double nearestDistSq = Double.POSITIVE_INFINITY;
		Point3d last = agent1.getPos();
		for(int ix = 0; ix < seekPts.size(); ++ix) {
			Point3d pt = seekPts.get(ix);
			
			// Segments with no horizontal length are skipped, and last is not advanced, so the
			// next segment starts from the last kept point.
			if( theUtil.eq0(lenSq2d(last, pt), 1e-12) )
				continue;
			
			double distSq = Inter3D.distSqToNearestPtOnLineSeg(last, pt, pos2);
			// Segments tied within 1e-12 of the nearest distance are all kept.
			int cres = theUtil.compare(distSq, nearestDistSq, 1e-12);
			if( cres <= 0 ) {
				if( cres < 0 ) {
					nearestDistSq = distSq;
					nearestSegs.clear();
				}
				nearestSegs.add(new Point3d[]{last, pt});
			}
			
			last = pt;
		}
		
		if( nearestSegs.isEmpty() )
			return null;
		
		double dotDirs = 0;
		// One nearest segment decides directly; with several, the one most aligned or anti-aligned
		// with dir2 (largest |dot|) decides.
		if( nearestSegs.size() == 1 ) {
			Point3d[] pts = nearestSegs.get(0);
			Vector3d dir = Util3D.vector(pts[0], pts[1]);
			dir.normalize();
			dotDirs = dir.dot(dir2);
		}
		else {
			double bestAbsDot = Double.NEGATIVE_INFINITY;
			Vector3d dir = new Vector3d();
			for(int ix = 0; ix < nearestSegs.size(); ++ix) {
				Point3d[] pts = nearestSegs.get(ix);
				dir.sub(pts[1], pts[0]);
				dir.normalize();
				double dotDirs1 = dir.dot(dir2);
				double absDot = Math.abs(dotDirs1);
				if( absDot > bestAbsDot ) {
					bestAbsDot = absDot;
					dotDirs = dotDirs1;
				}
			}
			if( Double.isInfinite(bestAbsDot) )
				return null;
		}
		
		return Boolean.valueOf( theUtil.lt0(dotDirs, 1e-9) );
	}
	
	/**
	 * Squared length in the horizontal plane only; z is ignored.
	 */
	private static double lenSq2d(Point3d p1, Point3d p2) {
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		return dx*dx + dy*dy;
	}
	
	private static Object getGoal(OccAgent oa) {
		List goalList = oa.getOcc().goal;
		int ix = oa.getGoalIx();
		if( ix < 0 || ix >= goalList.size() )
			return null;
		
		return goalList.get(ix);
	}
	
	/**
	 * Returns null for a missing curve or a zero tangent, and otherwise the start tangent scaled
	 * to unit length.
	 */
	private static Vector3d getNormalizedPathTan(IParametric3D curve) {
		if( curve == null )
			return null;
		
		Vector3d tan = curve.getTangent(0);
		double lenSq = tan.lengthSquared();
		if( lenSq == 0 )
			return null;
		
		tan.scale(1 / Math.sqrt(lenSq));
		return tan;
	}
	
}
