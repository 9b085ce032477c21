/* Stand-in for thunderheadeng.geometry.search.CollResult (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry.search;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Collects every marked object into a collection, optionally only those of a class
 * that pass a filter.
 */
public class CollResult<T> implements IResult<T> {
	private final Collection<? super T> d_coll;
	private final Class<T> d_cls;
	private final Predicate<? super T> d_filter;

	public CollResult(Collection<? super T> coll) {
		this(coll, null, null);
	}

	public CollResult(Collection<? super T> coll, Class<T> cls, Predicate<? super T> filter) {
		d_coll = coll;
		d_cls = cls;
		d_filter = filter;
	}

	@Override
	public void mark(T obj, Containment c) {
		if (d_cls != null && !d_cls.isInstance(obj))
			return;
		if (d_filter != null && !d_filter.test(obj))
			return;
		d_coll.add(obj);
	}
}
