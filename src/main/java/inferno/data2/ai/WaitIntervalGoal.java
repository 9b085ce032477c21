package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * Leads to an idle goal instance that waits until the end of the current
 * interval.  If the current time lies exactly on an interval boundary, then
 * wait till the end of the next interval.
 */
public class WaitIntervalGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;
	
	private final double d_interval;
	
	public WaitIntervalGoal(double interval) {
		d_interval = interval;
	}
	
	@Override
	public int hashCode() {
		return -1842135061 + theUtil.hashCode(d_interval);
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj == this) || (obj instanceof WaitIntervalGoal && ((WaitIntervalGoal)obj).d_interval == d_interval);
	}
	
	public IGoalInstance begin(KB kb, OccAgent agent) {
		double t = kb.getCurrentSimTime();
		// For example, with interval 10, t = 23 gives 30, and t = 30 gives 30, which is then
		// bumped to 40. A zero interval gives NaN, which isReached never passes.
		double e = Math.ceil(t / d_interval) * d_interval;
		
		if (e == t) {
			// hit the interval exactly, so bump to next interval
			e += d_interval;
		}

		return new WaitGoalInstance(e);
	}
}
