/*
 * An id-based set specialised to occupant agents. Each constructor passes straight through to the
 * matching IdSet constructor.
 */
package inferno.util;

import inferno.sim.OccAgent;

import java.util.Collection;

public class AgentSet extends IdSet<OccAgent> {
	static final long serialVersionUID = 1L;
	
	
	//=========================================================================
	//  CTOR
	//-------------------------------------------------------------------------
	public AgentSet() {
		super();
	}
	
	
	public AgentSet(int bitsize) {
		super(bitsize);
	}


	public AgentSet(Collection<? extends OccAgent> c) {
		super(c);
	}
	
}
