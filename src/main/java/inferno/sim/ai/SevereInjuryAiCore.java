/*
 * Keeps the agent stationary. The StandStill steering is created with the core, so getSteering
 * works even before init. init begins the goal at the agent's current index, but that instance is
 * not consulted again. update does nothing, so the goal index never advances, and progress always
 * reads as PROGRESSING.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.StandStill;

import java.io.Serializable;

/**
 * Implementation of the AI for a severely injured patient who is unable to move
 */
public class SevereInjuryAiCore implements IAiCore, Serializable {
		
	private IGoalInstance d_goalInstance = null;
	private ISteeringBehavior d_steer = new StandStill();
	
	@Override public void init(KB kb, OccAgent a) {
		d_goalInstance = a.getOcc().goal.get(a.getGoalIx()).begin(kb, a);
	}

	@Override public ISteeringBehavior getSteering(OccAgent a) {
		return d_steer;
	}

	@Override public void update(Engine e, KB kb, OccAgent a) {
	}

	/**
	 * Door crossings go only to the stand-still steering, never to the goal instance.
	 */
	@Override public void doorCrossed(double time, OccAgent a, DoorQueue dq) {
		d_steer.doorCrossed(time, a, dq);
	}
	
	@Override public IProgressNote getProgress(KB kb, OccAgent a) {
		return IProgressNote.PROGRESSING;
	}
}
