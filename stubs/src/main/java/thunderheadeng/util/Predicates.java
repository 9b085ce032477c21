/* Stand-in for thunderheadeng.util.Predicates (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

/**
 * Static predicate factories. Subclassed (for its statics) by project filter collections, hence the
 * public constructor. The always-true/always-false predicates are serializable singletons, so they
 * can be recognised with {@link #alwaysTrue(Predicate)} / {@link #alwaysFalse(Predicate)}; and/or
 * fold them away and otherwise return predicates with structural equals/hashCode.
 */
public class Predicates {
	public Predicates() {
	}

	/** Accepts everything. */
	static final class AlwaysTrue extends APredicate<Object> {
		static final long serialVersionUID = 1L;
		static final AlwaysTrue INSTANCE = new AlwaysTrue();

		@Override
		public boolean test(Object t) {
			return true;
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Predicate<Object> negate() {
			return (Predicate) AlwaysFalse.INSTANCE;
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "alwaysTrue";
		}
	}

	/** Rejects everything. */
	static final class AlwaysFalse extends APredicate<Object> {
		static final long serialVersionUID = 1L;
		static final AlwaysFalse INSTANCE = new AlwaysFalse();

		@Override
		public boolean test(Object t) {
			return false;
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Predicate<Object> negate() {
			return (Predicate) AlwaysTrue.INSTANCE;
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "alwaysFalse";
		}
	}

	/** Both p and q (q is not tested when p fails). */
	static final class And<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final Predicate<? super T> d_p;
		private final Predicate<? super T> d_q;

		And(Predicate<? super T> p, Predicate<? super T> q) {
			d_p = p;
			d_q = q;
		}

		@Override
		public boolean test(T t) {
			return d_p.test(t) && d_q.test(t);
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof And)) {
				return false;
			}
			And<?> a = (And<?>) o;
			return d_p.equals(a.d_p) && d_q.equals(a.d_q);
		}

		@Override
		public int hashCode() {
			return 0x3a1d5c27 ^ (31 * d_p.hashCode() + d_q.hashCode());
		}
	}

	/** Either p or q (q is not tested when p passes). */
	static final class Or<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final Predicate<? super T> d_p;
		private final Predicate<? super T> d_q;

		Or(Predicate<? super T> p, Predicate<? super T> q) {
			d_p = p;
			d_q = q;
		}

		@Override
		public boolean test(T t) {
			return d_p.test(t) || d_q.test(t);
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Or)) {
				return false;
			}
			Or<?> a = (Or<?>) o;
			return d_p.equals(a.d_p) && d_q.equals(a.d_q);
		}

		@Override
		public int hashCode() {
			return 0x5e0b61f3 ^ (31 * d_p.hashCode() + d_q.hashCode());
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>) (Predicate<?>) AlwaysTrue.INSTANCE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>) (Predicate<?>) AlwaysFalse.INSTANCE;
	}

	/** Whether p is the always-true singleton (also returned by Filters.acceptAll). */
	public static boolean alwaysTrue(Predicate<?> p) {
		return p == AlwaysTrue.INSTANCE;
	}

	/** Whether p is the always-false singleton (also returned by Filters.rejectAll). */
	public static boolean alwaysFalse(Predicate<?> p) {
		return p == AlwaysFalse.INSTANCE;
	}

	/** p and q; an always-true operand drops out, an always-false one decides. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> and(Predicate<? super T> p, Predicate<? super T> q) {
		if (alwaysFalse(p) || alwaysFalse(q)) {
			return alwaysFalse();
		}
		if (alwaysTrue(p)) {
			return (Predicate<T>) q;
		}
		if (alwaysTrue(q)) {
			return (Predicate<T>) p;
		}
		return new And<T>(p, q);
	}

	/** p or q; an always-false operand drops out, an always-true one decides. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> or(Predicate<? super T> p, Predicate<? super T> q) {
		if (alwaysTrue(p) || alwaysTrue(q)) {
			return alwaysTrue();
		}
		if (alwaysFalse(p)) {
			return (Predicate<T>) q;
		}
		if (alwaysFalse(q)) {
			return (Predicate<T>) p;
		}
		return new Or<T>(p, q);
	}
}
