/*
 * A running wait that ends at a fixed absolute simulation time and ignores door crossings.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

@SuppressWarnings("serial")
class WaitGoalInstance extends AIdleGoalInstance implements Serializable {
	static final long serialVersionUID = 1L;

	private double d_tEnd;
	
	public WaitGoalInstance(double tEnd) {
		d_tEnd = tEnd;
	}
	
	public double getTEnd() {
		return d_tEnd;
	}
	
	public boolean isReached(KB kb, OccAgent agent) {
		// Uses >=, so an end time at or before the current time is reached on the first check.
		return kb.getCurrentSimTime() >= d_tEnd;
	}
	
	public void doorCrossed(OccAgent agent, DoorQueue door) {
	}
}
