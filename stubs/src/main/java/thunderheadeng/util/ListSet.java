/* Stand-in for thunderheadeng.util.ListSet (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/** A set kept as a list in insertion order; membership by a linear scan with {@code equals}. */
public class ListSet<E> extends AbstractSet<E> implements Serializable {
	static final long serialVersionUID = 1L;

	private final ArrayList<E> d_list = new ArrayList<E>();

	public ListSet() {
	}

	@Override
	public Iterator<E> iterator() {
		return d_list.iterator();
	}

	@Override
	public int size() {
		return d_list.size();
	}

	@Override
	public boolean contains(Object o) {
		return d_list.contains(o);
	}

	@Override
	public boolean add(E e) {
		if (d_list.contains(e)) {
			return false;
		}
		return d_list.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return d_list.remove(o);
	}

	@Override
	public void clear() {
		d_list.clear();
	}
}
