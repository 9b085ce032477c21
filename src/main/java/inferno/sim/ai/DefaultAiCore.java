/*
 * Moves an agent through its occupant's ordered goal list. init begins the goal at the agent's
 * current index and takes that goal instance's steering behavior. Each update checks whether the
 * current goal is reached; if so it ends the goal, begins the next one and advances the agent's
 * goal index. init must run before the other calls, as the assertions require.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.List;

/**
 * Implementation of the AI core for a "typically behaved" agent.
 */
public class DefaultAiCore implements IAiCore, Serializable {
	private static final long serialVersionUID = 1;

	private ISteeringBehavior d_steer = null;
	private IGoalInstance d_goalInstance = null;

	/**
	 * initGoal sets the goal instance and the steering together, so a non-null steering means both
	 * are ready.
	 */
	private boolean isInitialized() {
		return d_steer != null;
	}
	
	@Override public ISteeringBehavior getSteering(OccAgent a) {
		assert(isInitialized());
		return d_steer;
	}
	
	@Override public IProgressNote getProgress(KB kb, OccAgent a) {
		if (d_goalInstance != null) {
			return d_goalInstance.getProgress(kb, a);
		} else {
			// Before init there is no goal instance, so the agent is reported as still
			// progressing.
			return IProgressNote.PROGRESSING;
		}
	}

	@Override public void doorCrossed(double time, OccAgent a, DoorQueue dq) {
		assert(isInitialized());
		
		// The goal instance hears of the crossing before the steering behavior does.
		d_goalInstance.doorCrossed(a, dq);
		d_steer.doorCrossed(time, a, dq);
	}
	
	@Override public void init(KB kb, OccAgent a) {
		assert(!isInitialized());
		
		initGoal(kb, a, a.getGoalIx());
	}

	private void initGoal(KB kb, OccAgent a, int ix) {
		d_goalInstance = a.getOcc().goal.get(ix).begin(kb, a);
		d_steer = d_goalInstance.getSteeringBehavior(kb, a);
	}
	
	@Override public void update(Engine e, KB kb, OccAgent a) {
		assert(isInitialized());
		
		List<IGoal> goal = a.getOcc().goal;
		int goalIx = a.getGoalIx();
		if (d_goalInstance.isReached(kb, a)) {
			d_goalInstance.end(kb, a);
			
			// For example, with three goals and index 1 reached, goal 2 is begun and the index
			// becomes 2. At index 2 nothing follows, and the index stays put.
			if ((goalIx + 1) < goal.size()) {
				initGoal(kb, a, goalIx + 1);
				a.setGoalIx(goalIx + 1);
			}
		}
	}

}
