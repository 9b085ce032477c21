/*
 * A goal that never completes on its own and acts as its own goal instance. The agent either
 * wanders over the mesh, when the knowledge base's reactive_steering parameter is set, or holds
 * its place. Its progress note reports progress only while the knowledge base has events pending.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Wander;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;

@SuppressWarnings("serial")
public class WaitForeverGoal implements IIdleGoal, IGoalInstance, Serializable {
	static final long serialVersionUID = 1L;
    
	/**
	 * Shared instance; begin returns the receiver, so the goal and its running instance are one
	 * object.
	 */
	public static final WaitForeverGoal INSTANCE = new WaitForeverGoal();
	
	protected WaitForeverGoal() {
	}
    
	@Override
	public int hashCode() {
		return 82467088;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Any WaitForeverGoal counts as equal, subclass instances included, which keeps equals
		// consistent with the constant hash code.
		return (obj == this) || (obj instanceof WaitForeverGoal);
	}
	
	public IGoalInstance begin(KB kb, OccAgent agent) {
		return this;
	}
	
	public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent) {
		if (kb.getParams().reactive_steering) {
			return new NavigateMesh(new Wander());
		} else {
			// The location is read once, when the behaviour is built, so the agent arrives at and
			// stays where it stood at that moment.
			return new Arrive(new ITpSource.ConstTpSource(agent.getLoc()));
		}
	}
	
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		return ProgressNote.INSTANCE;
	}
	
	public boolean isReached(KB kb, OccAgent agent) {
		// Always false, so nothing here ever ends the wait.
		return false;
	}
	
	public void doorCrossed(OccAgent agent, DoorQueue door) {
	}
	
	public void end(KB kb, OccAgent agent) {
	}
	
	private static class ProgressNote implements IProgressNote {
		public static final ProgressNote INSTANCE = new ProgressNote();
		
		public boolean isMakingProgress(KB kb, OccAgent agent, IProgressNote lastNote) {
			// Any pending event counts as progress, and the previous note is ignored.
			return !kb.getEvents().isEmpty();
		}
	}
}
