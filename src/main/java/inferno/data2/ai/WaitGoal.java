/*
 * An idle goal that stores a relative duration; begin converts it to an absolute end time, so a
 * duration of 5 started at simulation time 12 waits until 17.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class WaitGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;

	public final double time;

	public WaitGoal(double t) {
		time = t;
	}
	
	@Override
	public int hashCode() {
		return 54521850 + theUtil.hashCode(time);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality compares the duration exactly as a double, matching the hash on the same value.
		return (obj == this) || obj instanceof WaitGoal && ((WaitGoal)obj).time == time;
	}

	public IGoalInstance begin(KB kb, OccAgent agent) {
		return new WaitGoalInstance(kb.getCurrentSimTime() + time);
	}
}
