/* Stand-in for thunderheadeng.geometry.search.Containment (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry.search;

/**
 * How a searched region relates to a tested box: wholly inside it, partly, or not at all.
 * {@link #positive} is true when the box takes part in the result (INSIDE, INTERSECTS).
 */
public enum Containment {
	INSIDE(true),
	INTERSECTS(true),
	OUTSIDE(false);

	public final boolean positive;

	Containment(boolean positive) {
		this.positive = positive;
	}
}
