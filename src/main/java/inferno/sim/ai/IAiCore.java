package inferno.sim.ai;

import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

/**
 * Interface for an agent's AI core. There are various categories of behavior that the agent
 * exhibits.
 */
public interface IAiCore {	
	ISteeringBehavior getSteering(OccAgent a);
	/**
	 * DefaultAiCore asserts that init runs exactly once, before getSteering, update and
	 * doorCrossed.
	 */
	void init(KB kb, OccAgent a);
	void update(Engine e, KB kb, OccAgent a);
	void doorCrossed(double time, OccAgent a, DoorQueue dq);
	IProgressNote getProgress(KB kb, OccAgent a);
}
