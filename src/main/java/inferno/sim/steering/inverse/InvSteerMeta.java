/*
 * Holds the raised-priority window and agent filter that an inverse steer carries as its meta, and
 * reports whether any of it still applies. The window is the two end and begin times, checked
 * against the knowledge base's current simulation time.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

public class InvSteerMeta implements Serializable {
	static final long serialVersionUID = 1L;

	final public double tRaisedPriorityEnd;
	final public double tRaisedPriorityBegin;
	final public Predicate<OccAgent> raisedPriorityFilter;	

	public InvSteerMeta(double tRaisedPriorityEnd, double tRaisedPriorityBegin, Predicate<OccAgent> raisedPriorityFilter) {
		this.tRaisedPriorityEnd = tRaisedPriorityEnd;
		this.tRaisedPriorityBegin = tRaisedPriorityBegin;
		this.raisedPriorityFilter = raisedPriorityFilter;
	}	
	
	/**
	 * True while either time is still ahead of the current simulation time, or when the filter is
	 * not one that Filters.alwaysFalse reports as always false.
	 */
	public boolean isValidMeta(KB kb) {
		return tRaisedPriorityEnd > kb.getCurrentSimTime() ||
				tRaisedPriorityBegin > kb.getCurrentSimTime() ||
				!Filters.alwaysFalse(raisedPriorityFilter)
				;
	}
}
