/* Stand-in for thunderheadeng.geometry.search.IResult (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry.search;

/** Receives the objects a search found, with how their bounds lie in the search region. */
public interface IResult<T> {
	void mark(T obj, Containment c);
}
