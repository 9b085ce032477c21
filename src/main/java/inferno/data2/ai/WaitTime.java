/*
 * An idle goal with an absolute end time rather than a duration; begin hands back the same
 * prebuilt instance on every call, so every start shares one end time.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

@SuppressWarnings("serial")
public class WaitTime implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;
	
	private final WaitGoalInstance d_instance;
	
	public WaitTime(double tEnd) {
		d_instance = new WaitGoalInstance(tEnd);
	}
	
	@Override
	public int hashCode() {
		// Hash and equality both rest on the end time alone.
		return -290479310 + theUtil.hashCode(d_instance.getTEnd());
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj == this) || (obj instanceof WaitTime && ((WaitTime)obj).d_instance.getTEnd() == d_instance.getTEnd());
	}
	
	public IGoalInstance begin(KB kb, OccAgent agent) {
		return d_instance;
	}
	
	
}
