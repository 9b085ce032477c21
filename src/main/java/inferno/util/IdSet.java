/*
 * A set that records members only by their integer id in a BitSet, so two objects with the same id
 * count as one member. The objects themselves are never kept, so iteration is not supported.
 * Membership, size and the bulk operations all work on ids. The bulk operations use whole-BitSet
 * or, and and andNot when the other collection is also an IdSet.
 */
package inferno.util;

import inferno.data2.IIdentifiable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

public class IdSet<T extends IIdentifiable>
		extends AbstractSet<T>
		implements Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Bit i is set exactly when an element with id i is a member. Ids must be non-negative,
	 * because BitSet rejects negative indexes.
	 */
	private final BitSet d_set;
	
	
	//=========================================================================
	//  CTOR
	//-------------------------------------------------------------------------
	public IdSet() {
		super();
		d_set = new BitSet();
	}
	
	
	public IdSet(int bitsize) {
		super();
		d_set = new BitSet(bitsize);
	}
	
	
	public IdSet(Collection<? extends T> c) {
		// The element count only presizes the BitSet. Larger ids still grow it as they are added.
		this(c.size());
		addAll(c);
	}
	
	
	//=========================================================================

	@Override
	public Iterator<T> iterator() {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public boolean contains(Object o) {
		// Null and objects without an id are never members.
		if (o instanceof IIdentifiable) {
			return d_set.get(((IIdentifiable)o).getId());
		}
		return false;
	}


	@Override
	public boolean add(T o) {
		int id = o.getId();
		if (!d_set.get(id)) {
			d_set.set(id);
			return true;
		}
		//TODO maybe assert for different object with same id?
		return false;
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean addAll(Collection<? extends T> c) {
		if (c instanceof IdSet) {
			IdSet<?> other = (IdSet<?>)c;
			d_set.or(other.d_set);
			return true;
		}
		return super.addAll(c);
	}


	@Override
	public boolean retainAll(Collection<?> c) {
		if (c instanceof IdSet) {
			IdSet<?> other = (IdSet<?>)c;
			d_set.and(other.d_set);
			return true;
		}
		final BitSet kept = new BitSet();	// this set can't be iterated: keep the ids of c's members
		for (Object o : c) {
			if (contains(o)) {
				kept.set(((IIdentifiable)o).getId());
			}
		}
		// kept is always a subset of d_set, so the set changed exactly when the two differ. For
		// example, ids {1,3,5} retained against ids 3 and 7 keep {3} and return true.
		final boolean r = !kept.equals(d_set);
		d_set.and(kept);
		return r;
	}
	
	
	@Override
	public boolean removeAll(Collection<?> c) {
		if (c instanceof IdSet) {
			IdSet<?> other = (IdSet<?>)c;
			d_set.andNot(other.d_set);
			return true;
		}
		boolean r = false;
		for (Object o : c) {
			r |= remove(o);
		}
		return r;
	}


	@Override
	public boolean remove(Object o) {
		if (!(o instanceof IIdentifiable)) {
			return false;
		}
		final int id = ((IIdentifiable)o).getId();
		// Reading the bit before clearing it lets the return value report whether a member was
		// actually removed.
		boolean r = d_set.get(id);	//were we in the set before the remove?
		d_set.clear(id);
		return r;
	}


	@Override
	public boolean isEmpty() {
		return d_set.isEmpty();
	}
	
	
	@Override
	public void clear() {
		d_set.clear();
	}
	
	
	@Override
	public int size() {
		return d_set.cardinality();
	}

}
