/* Stand-in for thunderheadeng.util.Pair (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.Serializable;

/** Two values (either may be null), compared by value. */
public class Pair<A, B> implements Serializable {
	static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return theUtil.equal(v1, p.v1) && theUtil.equal(v2, p.v2);
	}

	@Override
	public int hashCode() {
		return 31 * theUtil.hashCode(v1) + theUtil.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
