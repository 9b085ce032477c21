/*
 * Builds the steering for idle goal instances from the agent's current seek goal and never ends or
 * measures progress beyond a constant progressing note. With reactive steering on, an agent whose
 * current goal is a WaitUntilInsideGoal wanders the rooms it waits for. Any other agent navigates
 * the mesh with its seek goal's idle seek. Without reactive steering, the agent arrives at one
 * fixed seek point.
 */
package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;

/**
*	Base class for goal instances corresponding to goals the occupants "wander" around.
**/
public abstract class AIdleGoalInstance implements IGoalInstance, Serializable
{
	static final long serialVersionUID = 1L;
	
	@Override
	public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent)
	{
		ISeekGoal goal = agent.getCurrentSeekGoal();
		boolean reactive = kb.getParams().reactive_steering;
		if (reactive)
		{
			IGoal g = agent.getCurrentGoal();
			if (g instanceof WaitUntilInsideGoal) // wander within the rooms the occupant is waiting to be inside
			{
				WaitUntilInsideGoal wuig = (WaitUntilInsideGoal)g;
				// The waited-for rooms go into a RoomGoal only to reuse its path planner and room
				// list.
				RoomGoal rg = new RoomGoal(wuig.getGoals());
				IPathPlanner pp = rg.getPathPlanner(kb, agent);
				return new NavigateMesh(new WanderRoom(rg.getRooms(), pp));
			}
			ISeekCalc seekCalc = goal.getIdleSeek(kb, agent);
			return new NavigateMesh(seekCalc);
		}
		else
		{
			// The seek point is read once and frozen in a ConstTpSource, so a moving target is not
			// followed until a new behaviour is built.
			TriPoint src = goal.getSeekPoint(kb, agent);
			return new Arrive(new ITpSource.ConstTpSource(src));
		}
	}

	@Override
	public void end(KB kb, OccAgent agent)
	{
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent)
	{
		return IProgressNote.PROGRESSING;
	}
}
