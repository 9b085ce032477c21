/* Stand-in for thunderheadeng.geometry.search.ITest (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry.search;

/** A search region: tells how a bounding volume of type T lies with respect to it. */
public interface ITest<T> {
	Containment test(T t);
}
