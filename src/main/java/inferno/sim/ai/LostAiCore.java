/*
 * Ignores the occupant's configured goals. init begins the shared WaitForeverGoal and keeps that
 * goal's steering, which getSteering returns unchanged. update does nothing, so the goal never
 * advances. Both fields stay null until init runs, so init must come first.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.WaitForeverGoal;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

/**
 * The "lost" AI behavior where the agent isn't particularly trying to do anything.
 */
public class LostAiCore implements IAiCore, Serializable {
	private IGoalInstance d_goalInstance;
	private ISteeringBehavior d_steer;

	@Override public void init(KB kb, OccAgent a) {
		d_goalInstance = WaitForeverGoal.INSTANCE.begin(kb, a);
		d_steer = d_goalInstance.getSteeringBehavior(kb,  a);
	}
	
	@Override
	public ISteeringBehavior getSteering(OccAgent a) {
		return d_steer;
	}

	@Override
	public void update(Engine e, KB kb, OccAgent a) {
	}

	@Override
	public void doorCrossed(double time, OccAgent a, DoorQueue dq) {
		// Only the goal instance is notified here. The steering behavior is not told of the
		// crossing.
		d_goalInstance.doorCrossed(a, dq);
	}
	
	@Override public IProgressNote getProgress(KB kb, OccAgent a) {
		return d_goalInstance.getProgress(kb, a);
	}
}
