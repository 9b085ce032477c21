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

	/** Accepts everything (TRUE) or nothing (FALSE). */
	static final class Constant extends APredicate<Object> {
		static final long serialVersionUID = 1L;
		static final Constant TRUE = new Constant(true);
		static final Constant FALSE = new Constant(false);
		private final boolean d_value;

		private Constant(boolean value) {
			d_value = value;
		}

		@Override
		public boolean test(Object t) {
			return d_value;
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Predicate<Object> negate() {
			return (Predicate) (d_value ? FALSE : TRUE);
		}

		private Object readResolve() throws ObjectStreamException {
			return d_value ? TRUE : FALSE;
		}

		@Override
		public String toString() {
			return d_value ? "alwaysTrue" : "alwaysFalse";
		}
	}

	/** Both p and q (q is not tested when p fails), or either (q is not tested when p passes). */
	static final class Junction<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final boolean d_and;
		private final Predicate<? super T> d_p;
		private final Predicate<? super T> d_q;

		Junction(boolean and, Predicate<? super T> p, Predicate<? super T> q) {
			d_and = and;
			d_p = p;
			d_q = q;
		}

		@Override
		public boolean test(T t) {
			return d_and ? d_p.test(t) && d_q.test(t) : d_p.test(t) || d_q.test(t);
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Junction)) {
				return false;
			}
			Junction<?> j = (Junction<?>) o;
			return d_and == j.d_and && d_p.equals(j.d_p) && d_q.equals(j.d_q);
		}

		@Override
		public int hashCode() {
			return (d_and ? 0x3a1d5c27 : 0x5e0b61f3) ^ (31 * d_p.hashCode() + d_q.hashCode());
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>) (Predicate<?>) Constant.TRUE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>) (Predicate<?>) Constant.FALSE;
	}

	/** Whether p is the always-true singleton (also returned by Filters.acceptAll). */
	public static boolean alwaysTrue(Predicate<?> p) {
		return p == Constant.TRUE;
	}

	/** Whether p is the always-false singleton (also returned by Filters.rejectAll). */
	public static boolean alwaysFalse(Predicate<?> p) {
		return p == Constant.FALSE;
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
		return new Junction<T>(true, p, q);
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
		return new Junction<T>(false, p, q);
	}
}
