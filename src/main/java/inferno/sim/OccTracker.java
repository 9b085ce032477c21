/*
 * Tracks occupant agents by identity and flags an agent as removed only once it is done, whether
 * or not it is still in the update list.
 */
package inferno.sim;

import java.util.Collection;
import java.util.Set;

public class OccTracker extends ObjectTracker<OccAgent> {
	static final long serialVersionUID = 1L;

	@Override
	public void beginUpdate(final Collection<? extends OccAgent> updateList,
			final Collection<OccAgent> added, final Collection<OccAgent> removed) {
		beginUpdate(updateList, added, removed, agent -> agent.isDone());
	}
	
	public Set<OccAgent> getOccs() { return getObjs(); }
}
