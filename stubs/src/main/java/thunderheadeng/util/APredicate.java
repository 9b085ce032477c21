/* Stand-in for thunderheadeng.util.APredicate (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * A serializable predicate. Subclasses implement {@link #test} and may override equals/hashCode.
 * The combinators return serializable predicates with structural equality (unlike the lambdas of
 * {@link Predicate}'s default methods).
 */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
	static final long serialVersionUID = 1L;

	@Override
	public abstract boolean test(T t);

	@Override
	public Predicate<T> and(Predicate<? super T> other) {
		return Predicates.and(this, other);
	}

	@Override
	public Predicate<T> or(Predicate<? super T> other) {
		return Predicates.or(this, other);
	}

	@Override
	public Predicate<T> negate() {
		return new Not<T>(this);
	}

	/** The negation of a predicate. */
	static final class Not<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final Predicate<? super T> d_p;

		Not(Predicate<? super T> p) {
			d_p = p;
		}

		@Override
		public boolean test(T t) {
			return !d_p.test(t);
		}

		@Override
		public Predicate<T> negate() {
			@SuppressWarnings("unchecked")
			Predicate<T> p = (Predicate<T>) d_p;
			return p;
		}

		@Override
		public boolean equals(Object o) {
			return o == this || (o instanceof Not && ((Not<?>) o).d_p.equals(d_p));
		}

		@Override
		public int hashCode() {
			return ~d_p.hashCode();
		}
	}
}
