package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

/**
*	Represents the knowledge & behavior that an occupant has for achieving a particular goal. Whereas
*	IGoal is the target, this is the steering calculation behavior and circumstances/knowledge of the agent
*	and the progress toward the goal.
**/
public interface IGoalInstance
{
	/**
	*	Computes steering for the occupant to achieve the goal.
	**/
	public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent);
	
	/**
	*	Called at the end of the goal's lifetime, even when aborted.
	**/
	public void end(KB kb, OccAgent agent);
	
	/**
	*	@return true if the goal is reached by the given agent
	**/
	public boolean isReached(KB kb, OccAgent agent);
	
	/**
	*	Called by the occupant when the door it was crossing is reached.
	*	@param door the door crossed, or null if just reached the goal point.
	**/
	public void doorCrossed(OccAgent agent, DoorQueue door);
	
	/**
	*	@return the goal's progress note at this instant. A note can be a simple constant marker,
	*	or it may contain other information useful to checking whether progress is being made.
	**/
	public IProgressNote getProgress(KB kb, OccAgent agent);
}
