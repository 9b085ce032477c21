/* Stand-in for thunderheadeng.util.IdentityHashSet (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/** A hash set whose elements are compared by identity (==), in no particular order. */
public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable {
	static final long serialVersionUID = 1L;

	private final Map<E, Boolean> d_map;

	public IdentityHashSet() {
		d_map = new IdentityHashMap<E, Boolean>();
	}

	public IdentityHashSet(int expectedSize) {
		d_map = new IdentityHashMap<E, Boolean>(Math.max(expectedSize, 1));
	}

	public IdentityHashSet(Collection<? extends E> c) {
		this(new IdentityHashMap<E, Boolean>(Math.max(c.size(), 1)), c);
	}

	/** A set over the given identity map (its key order is the set's order), holding the elements of c. */
	protected IdentityHashSet(Map<E, Boolean> map, Collection<? extends E> c) {
		d_map = map;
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
