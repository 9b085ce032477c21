/*
 * Models coming within a radius of a point, and the goal acts as its own instance since begin
 * returns this. Steering uses a locally quickest planner toward the point source, run as reactive
 * mesh navigation or a simple move-to-goal. Idling seeks the same point by shortest path instead.
 * The goal is reached only inside the radius with no obstruction on the straight line to the
 * point. Equality and hashing use the point current at call time together with the radius.
 */
package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.Arrays;

import thunderheadeng.util.theUtil;

/**
*	Goal to reach a point, within a given radius.
**/
public class PointGoal implements ISeekGoal, IGoalInstance, Serializable
{
	static final long serialVersionUID = 1L;
	
	/**
	 * The point is read anew on every call, so a changing source moves the goal, and the results
	 * of equals and hashCode can change with it.
	 */
	public final ITpSource ptSrc;
	public final double radius;
	
	public PointGoal(ITpSource ptSrc, double radius)
	{
		this.ptSrc = ptSrc;
		this.radius = radius;
	}
	
	public PointGoal(TriPoint pt, double radius)
	{
		this(new ITpSource.ConstTpSource(pt), radius);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		else if (!(o instanceof PointGoal))
		{
			return false;
		}
		else
		{
			PointGoal pg = (PointGoal)o;
			// Compares the points as they are at this instant. Two goals with different sources
			// that currently give the same point and radius count as equal.
			boolean eq = ptSrc.getTriPoint().equals(pg.ptSrc.getTriPoint());
			eq = eq && radius == pg.radius;
			return eq;
		}
	}
	
	@Override
	public int hashCode()
	{
		int hc = 1714717917;
		hc += ptSrc.getTriPoint().hashCode();
		hc += theUtil.hashCode(radius);
		return hc;
	}

	@Override
	public boolean isUrgent(KB kb, OccAgent agent)
	{
		return false;
	}
	
	@Override
	public IGoalInstance begin(KB kb, OccAgent agent)
	{
		return this;
	}
	
	@Override
	public TriPoint getSeekPoint(KB kb, OccAgent agent)
	{
		return ptSrc.getTriPoint();
	}

	@Override
	public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent)
	{
		boolean reactive = kb.getParams().reactive_steering;
		
		LocalTimeEstimate localTimeEst = new LocalTimeEstimate.QueueSizes();
		LocallyQuickest locallyQuickestPlanner = new LocallyQuickest(agent, localTimeEst, new PointTarget(ptSrc));
		
		if (reactive)
		{
			ISeekCalc seekCalc = new Seek(kb, agent, locallyQuickestPlanner, false);
			return new NavigateMesh(seekCalc);
		}
		else
		{
			return new MoveToGoal(kb, agent, locallyQuickestPlanner);
		}
	}

	@Override
	public void end(KB kb, OccAgent agent)
	{
	}

	@Override
	public boolean isReached(KB kb, OccAgent agent)
	{
		boolean contains = contains(agent.getLoc());
		// A location inside the radius but with an obstructed straight line to the point does not
		// count. For example, an agent just across a thin wall keeps seeking.
		if (contains && kb.getMesh().isPathObstructed(agent.getLoc(), ptSrc.getTriPoint(), 0, EdgeFilters.acceptAll())) return false;
		return contains;
	}

	@Override
	public void doorCrossed(OccAgent agent, DoorQueue door)
	{
	}
	
	@Override
	public boolean contains(TriPoint seek)
	{
		// Squared distances avoid a square root. With radius 2 the limit is 4, so a point 1.5 away
		// (2.25) is contained and one 2.1 away (4.41) is not.
		double distSq = seek.p.distanceSquared(ptSrc.getTriPoint().p);
		return distSq <= radius*radius;
	}
	
	@Override
	public ISeekCalc getIdleSeek(KB kb, OccAgent agent)
	{
		// Idling uses a shortest-path planner to the same point rather than the locally quickest
		// one. It also passes true as Seek's last argument, where getSteeringBehavior passes
		// false.
		PathGen.PointGoal idleGoal = new PathGen.PointGoal(getSeekPoint(kb, agent));
		Shortest shortest = new Shortest(Arrays.asList(idleGoal));
		return new Seek(kb, agent, shortest, true);
	}
	
	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent)
	{
		return GoalUtil.getSeekProgress(kb, agent);
	}
}
