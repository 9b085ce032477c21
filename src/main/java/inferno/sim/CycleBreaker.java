/*
 * Each resolve call clears the KB's cycle-breaker list and then walks from every mobile agent
 * along its avoid-occupant links, as long as each visited agent is stuck and not locally highest
 * in priority. A link back to an agent already on the walk marks a cycle. A processed set is
 * shared by all walks, so each agent is walked at most once per call and each cycle is reported
 * once. For every cycle one winner is added to the KB.
 */
package inferno.sim;

import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.util.AgentSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;

/**
 * Tries to break occlusion deadlock cycles. Goal is to identify a single
 * cycle breaking agent which is recorded in the {@link KB} cycle breaker
 * list. Cycle detection works on the predicate that each agent in the
 * occlusion cycle is stuck. We try to choose a winner on the basis of
 * which in the cycle intersects its seek path at the soonest distance.
 * Tie-breaker is based on priority and second then is id.
 */
public class CycleBreaker {
	
	public static void resolve(KB kb, double dt, List<OccAgent> mobileAgents) {

		if (!kb.getParams().handle_collisions)
			return;
		
		// Clearing first means winners from an earlier call never carry over; when collision
		// handling is off the earlier list is left as it was.
		kb.clearCycleBreakers();
		
		Set<OccAgent> resolved = new AgentSet(mobileAgents.size());
		
		List<List<OccAgent>> cycles = detectNonMovingCycles(kb, mobileAgents);
		
		for (List<OccAgent> cyc : cycles) {
			resolveCycle(kb, dt, cyc);
			resolved.addAll(cyc);
		}
			
	}
	
	/**
	 * Links of cycle specify the next agent that a leader in the cycle should
	 * attempt to avoid.
	 */
	private static List<List<OccAgent>> detectNonMovingCycles(KB kb, List<OccAgent> mobileAgents) {

		Set<OccAgent> processed = new AgentSet(mobileAgents.size());
		List<List<OccAgent>> cycles = new ArrayList<List<OccAgent>>();
		
		for (OccAgent agent : mobileAgents) {
			// Since processed is shared, only the first walk that enters a cycle reports it; later
			// leaders that reach it stop with an empty result.
			List<OccAgent> cyc = detectCycle(kb, agent, processed);
			if (!cyc.isEmpty()) {
				cycles.add(cyc);
			}
		}
		
		return cycles;
		
	}
	
	private static List<OccAgent> detectCycle(KB kb, OccAgent leader, Set<OccAgent> processed) {
		
		if (processed.contains(leader))
			return Collections.emptyList();

		OccAgent curr = leader;
		Set<OccAgent> path = new AgentSet();
		
		path.add(curr);

		// The walk ends when processed.add returns false because an earlier walk already handled
		// curr, or when there is no stop agent.
		while ((curr != null) && processed.add(curr)) {
			curr = getStopAgent(kb, curr);
			// A failed path.add means curr was already on this walk, so curr lies on the loop even
			// if the leader is only a tail into it: A→B→C→B yields the cycle starting at B.
			if ((curr != null) && !path.add(curr)) {
				return getCycle(curr);
			}
		}
		
		return Collections.emptyList();
	}
	
	private static List<OccAgent> getCycle(OccAgent curr) {
		List<OccAgent> cycle = new ArrayList<OccAgent>();
		cycle.add(curr);
		OccAgent ava = curr.getAvoidOcc();
		while (ava != curr) {
			cycle.add(ava);
			ava = ava.getAvoidOcc();
		}
		return cycle;
	}
	
	private static OccAgent getStopAgent(KB kb, OccAgent curr) {
		// The chain goes on only through agents that are stuck and not locally highest in
		// priority.
		return (curr.isStuck() && !OccPriority.isLocallyHighest(curr.getPriority(kb)))
			? curr.getAvoidOcc()
			: null;
	}
	
	private static void resolveCycle(KB kb, double dt, List<OccAgent> cycle) {
		
		assert (cycle.size() > 0);
		assert (cycle.get(cycle.size() - 1).getAvoidOcc() == cycle.get(0));
		
		OccAgent winner = getCycleWinner(kb, cycle);
			
		assert (winner != null);

		kb.addCycleBreaker(winner);		
		
	}
	
	private static OccAgent getCycleWinner(KB kb, List<OccAgent> cycle) {
		
		assert (!cycle.isEmpty());
		
		Point3d[] ix = null;
		
		List<OccAgent> firstIx = new ArrayList<OccAgent>();
		double ixDistMin = Double.MAX_VALUE;
		
		List<OccAgent> nearest = new ArrayList<OccAgent>();
		double nearestSq = Double.MAX_VALUE;
		
		for (OccAgent a : cycle) {
			double t = InvSteerUtil.getSteerMeta(a).tRaisedPriorityBegin;
			// Written as a negation so that agents with tRaisedPriorityBegin at or after the
			// current time, or NaN, take part; earlier ones are skipped.
			if (!(t < kb.getCurrentSimTime())) {
				ix = isectSeekCurves(a, a.getAvoidOcc());
				if (null != ix) {
					double thisdsq = a.getPos().distanceSquared(ix[0]);
					if (thisdsq <= nearestSq) {
						if (thisdsq < nearestSq) {
							nearest.clear();
						}
						nearest.add(a);
						nearestSq = thisdsq;
					}
				} else
				if (!nearest.isEmpty()) {
					// do nothing
				} else {
					// Once any agent has a forward intersection, projection candidates stop being
					// gathered; those already gathered are overridden at the pool choice below.
					Vector3d tan0 = getNormalizedPathTan(a);
					if (tan0 != null) {
						Vector3d vtot = Util3D.vectorN(a.getPos(), a.getAvoidOcc().getPos());
						// The agent's heading is projected onto the unit vector toward the agent
						// it avoids, and the smallest value wins, so an agent heading away
						// (negative d) beats one heading straight at it.
						double d = tan0.dot(vtot);
						if (d <= ixDistMin) {
							if (d != ixDistMin) {
								firstIx.clear();
							}
							firstIx.add(a);
							ixDistMin = d;
						}
					}
				}
			}
		}
		
		// Precedence: the nearest forward intersection, then the smallest projection, else the
		// whole cycle.
		List<OccAgent> winPool = cycle;
		if (!firstIx.isEmpty()) {
			winPool = firstIx;
		}
		
		if (!nearest.isEmpty()) {
			winPool = nearest;
		}
		
		assert(!winPool.isEmpty());
		
		if (winPool.size() == 1) {
			return winPool.get(0);
		} else {
			// Use priority and then id as tie-breaker
			double winPrio = Integer.MAX_VALUE;
			OccAgent res = null;
			for (OccAgent a : winPool) {
				Occupant occa = a.getOcc();
				// A lower priority value wins, and on equal priority the smaller occupant id wins.
				if ((occa.priority < winPrio)
					|| (	(winPrio == occa.priority) && (res != null)
							&& (occa.id < res.getOcc().id)	))
				{
					winPrio = occa.priority;
					res = a;
				}
			}
			
			assert (res != null);
			
			return res;
		}
		
	}
	
	private static Point3d[] isectSeekCurves(OccAgent a, OccAgent b) {
		
		Vector3d da = getNormalizedPathTan(a);
		if (null == da)
			return null;
		
		Vector3d db = getNormalizedPathTan(b);
		if (null == db)
			return null;
		
		double[] tIx = Inter3D.lineLineProximityT(
			a.getPos(),
			da,
			b.getPos(),
			db,
			1.0e-6);
		
		// Only crossings strictly ahead of both agents count, since the parameters run along unit
		// tangents from their current positions.
		if ((null == tIx) || (tIx[0] <= 0.0) || (tIx[1] <= 0.0)) {
			return null;
		}
		
		Point3d[] res = {
			Util3D.linePoint(a.getPos(), da, tIx[0]),
			Util3D.linePoint(b.getPos(), db, tIx[1])
		};
		
		return res;
	}
	
	private static Vector3d getNormalizedPathTan(OccAgent a) {
		
		IParametric3D c = a.getSeekCurve();
		if (null == c) {
			return null;
		}
		
		// The tangent at parameter 0 is used as the agent's heading; a zero-length tangent gives
		// no direction.
		Vector3d d = c.getTangent(0);
		
		double dmagsq = d.lengthSquared();
		if (dmagsq == 0.0) {
			return null;
		}

		double dmagrecip = 1.0 / Math.sqrt(dmagsq);
		d.scale(dmagrecip);
		
		return d;
	}
	
	public static double getUpdateInterval(List<OccAgent> mobileAgents) {
		double tmin = Double.MAX_VALUE;
		for (OccAgent a : mobileAgents) {
			tmin = Math.min(a.getOcc().persistTime, tmin);
		}
		// Half the smallest persistTime, capped at 0.5: persist times 3 and 0.4 give 0.2, and an
		// empty list gives 0.5.
		return Math.min(0.5, tmin / 2.0);
	}

}
