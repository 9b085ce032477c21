/* Stand-in for merlin.util.Collections (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin.util;

import java.util.ArrayList;
import java.util.Collection;

public class Collections {
	/** The elements of all the collections, concatenated in order, in a new collection. */
	@SafeVarargs
	public static <T> Collection<T> group(Collection<? extends T>... cs) {
		ArrayList<T> all = new ArrayList<T>();
		for (Collection<? extends T> c : cs) {
			all.addAll(c);
		}
		return all;
	}
}
