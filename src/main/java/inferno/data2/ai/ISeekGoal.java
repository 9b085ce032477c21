package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.inverse.ISeekCalc;

/**
*	Represents a fixed goal for finding a path. Location calculation is expensive, so
*	rather than rely on variable goal locations, when making a path, the goal should express
*	a reasonable 'home' for its path goals.
**/
public interface ISeekGoal extends IGoal
{
	/**
	*	@return true if the point is contained within the goal: i.e., an agent should stop seeking the goal immediately
	*	and begin executing it.
	**/
	public boolean contains(TriPoint seek);
	
	/**
	*	@return a seek point for an agent using this goal.
	*	Can be null indicating that this goal has a free-movement condition.
	**/
	public TriPoint getSeekPoint(KB kb, OccAgent agent);
	
	/**
	*	@return a steering calculation object to seek to this goal while idling.
	**/
	public ISeekCalc getIdleSeek(KB kb, OccAgent agent);
	
	/**
	*	@return true if this goal is 'urgent' and thus should not be disturbed by other
	*	(even indirect) means, such as collisions.
	**/
	public boolean isUrgent(KB kb, OccAgent agent);
}
