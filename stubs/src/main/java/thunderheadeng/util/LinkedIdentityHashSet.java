/* Stand-in for thunderheadeng.util.LinkedIdentityHashSet (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.Collections;

/** A hash set whose elements are compared by identity (==), iterated in insertion order. */
public class LinkedIdentityHashSet<E> extends IdentityHashSet<E> {
	static final long serialVersionUID = 1L;

	public LinkedIdentityHashSet() {
		this(Collections.<E>emptyList());
	}

	public LinkedIdentityHashSet(Collection<? extends E> c) {
		super(new LinkedIdentityHashMap<E, Boolean>(), c);
	}
}
