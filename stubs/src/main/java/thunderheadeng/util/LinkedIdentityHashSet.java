/* Stand-in for thunderheadeng.util.LinkedIdentityHashSet (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/** A hash set whose elements are compared by identity (==), iterated in insertion order. */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Serializable {
	static final long serialVersionUID = 1L;

	private final LinkedIdentityHashMap<E, Boolean> d_map = new LinkedIdentityHashMap<E, Boolean>();

	public LinkedIdentityHashSet() {
	}

	public LinkedIdentityHashSet(Collection<? extends E> c) {
		addAll(c);
	}

	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean add(E e) {
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	/** Sum of the elements' identity hash codes (consistent with identity equality). */
	@Override
	public int hashCode() {
		int h = 0;
		for (E e : this) {
			h += System.identityHashCode(e);
		}
		return h;
	}
}
