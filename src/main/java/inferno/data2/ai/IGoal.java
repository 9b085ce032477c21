package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
*	Represents a target for an occupant's activity - "go here", "do this", etc.
**/
public interface IGoal
{
	/**
	 * Creates the per-occupant instance. Point and room goals return themselves.
	 */
	IGoalInstance begin(KB kb, OccAgent agent);
}
