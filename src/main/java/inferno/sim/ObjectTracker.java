/*
 * Tracks which objects are present from one update to the next and reports the differences. A
 * caller passes the current list to beginUpdate, which fills the added and removed collections and
 * adds new objects to the tracked set at once. Removed objects stay tracked until the caller
 * passes them to endUpdate, so between the two calls getObjs holds both new arrivals and objects
 * about to leave.
 */
package inferno.sim;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

public class ObjectTracker<T> implements Serializable {
	static final long serialVersionUID = 1L;
	
	private final Set<T> d_objs;
	private final boolean d_identitySets;
	
	public ObjectTracker() {
		this(true);
	}
	/**
	 * True, the no-argument default, selects the identity-based set; false uses a LinkedHashSet,
	 * which keeps insertion order and compares with equals.
	 */
	public ObjectTracker(boolean identitySets) {
		d_objs = identitySets ? new LinkedIdentityHashSet<T>() : new LinkedHashSet<T>();
		d_identitySets = identitySets;
	}
	
	@SuppressWarnings("unchecked")
	public void beginUpdate(Collection<? extends T> updateList, Collection<T> added, Collection<T> removed) {
		beginUpdate(updateList, added, removed, new DefRemovalFilter<T>((Collection<T>) updateList, d_identitySets));
	}
	/**
	 * Removal is checked against the tracked set before anything is added, so an object added in
	 * this call is never flagged removed in the same call.
	 */
	protected void beginUpdate(final Collection<? extends T> updateList,
			final Collection<T> added, final Collection<T> removed, final Predicate<T> removeFilter) {
		// Determine obects removed
		for(T t:d_objs) {
			if(removeFilter.test(t)) removed.add(t);
		}
		// Determine objects added
		for(T t:updateList) {
			if(!d_objs.contains(t)) {
				added.add(t);
				d_objs.add(t);
			}
		}
	}
	
	public void endUpdate(Collection<? extends T> removed) {
		d_objs.removeAll(removed);
	}
	
	public Set<T> getObjs() { return d_objs; }
	
	protected static class DefRemovalFilter<T> implements Predicate<T> {
		private final Set<T> d_currentActiveObjs;
		public DefRemovalFilter(Collection<T> updateList) {
			this(updateList, true);
		}
		@SuppressWarnings("unchecked")
		public DefRemovalFilter(Collection<T> updateList, boolean mode) {
			// A Set is used as it stands whatever the mode, so its own equality rules decide
			// membership.
			if (updateList instanceof Set) {
				// Simply use updateList if it's a set, either in identity mode on not
				d_currentActiveObjs = (Set<T>) updateList;
			} else {
				// We have a collection
				if (mode) {
					// Make an IdentityHashSet
					d_currentActiveObjs = new IdentityHashSet<>(updateList);
				} else {
					// Make a regular HashSet
					d_currentActiveObjs = new HashSet<>(updateList);
				}
			}
		}
		@Override
		public boolean test(final T obj) {
			return !d_currentActiveObjs.contains(obj);
		}
	};
}
