/* Stand-in for thunderheadeng.util.Filters (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Membership filters. acceptAll/rejectAll are the {@link Predicates} singletons (whatever the class
 * argument), so {@link Predicates#alwaysTrue(Predicate)} recognises acceptAll and
 * {@code rejectAll(cls) == rejectAll()}. Subclassed (for its statics) by project filter collections.
 */
public class Filters extends Predicates {
	public Filters() {
	}

	/** Accepts the objects equal to one of a collection's elements (membership as the collection's contains). */
	static final class In<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final Collection<?> d_members;

		In(Collection<?> members) {
			d_members = members;
		}

		@Override
		public boolean test(T t) {
			return d_members.contains(t);
		}

		@Override
		public boolean equals(Object o) {
			return o == this || (o instanceof In && ((In<?>) o).d_members.equals(d_members));
		}

		@Override
		public int hashCode() {
			return 0x1f3b2a57 ^ d_members.hashCode();
		}
	}

	/** Accepts objects equal to the given one. */
	static final class Is<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final Object d_obj;

		Is(Object obj) {
			d_obj = obj;
		}

		@Override
		public boolean test(T t) {
			return theUtil.equal(d_obj, t);
		}

		@Override
		public boolean equals(Object o) {
			return o == this || (o instanceof Is && theUtil.equal(((Is<?>) o).d_obj, d_obj));
		}

		@Override
		public int hashCode() {
			return 0x6c0e9d41 ^ theUtil.hashCode(d_obj);
		}
	}

	public static <T> Predicate<T> acceptAll() {
		return alwaysTrue();
	}

	public static <T> Predicate<T> acceptAll(Class<T> cls) {
		return alwaysTrue();
	}

	public static <T> Predicate<T> rejectAll() {
		return alwaysFalse();
	}

	public static <T> Predicate<T> rejectAll(Class<T> cls) {
		return alwaysFalse();
	}

	/** Accepts only objects equal to obj. */
	public static <T> Predicate<T> accept(T obj) {
		return new Is<T>(obj);
	}

	/**
	 * Accepts the members of c (tested with c.contains, so an identity set tests by identity).
	 * The collection is kept, not copied. An empty collection gives rejectAll().
	 */
	public static <T> Predicate<T> accept(Collection<? extends T> c) {
		if (c.isEmpty()) {
			return rejectAll();
		}
		return new In<T>(c);
	}

	/** Rejects the given objects (tested with equals), accepts all others. */
	@SafeVarargs
	public static <T> Predicate<T> reject(T... objs) {
		if (objs.length == 0) {
			return acceptAll();
		}
		if (objs.length == 1) {
			return new Is<T>(objs[0]).negate();
		}
		return new In<T>(Arrays.asList(objs.clone())).negate();
	}

	/** Rejects the members of c (tested with c.contains), accepts all others. */
	public static <T> Predicate<T> reject(Collection<?> c, Class<T> cls) {
		if (c.isEmpty()) {
			return acceptAll();
		}
		return new In<T>(c).negate();
	}
}
