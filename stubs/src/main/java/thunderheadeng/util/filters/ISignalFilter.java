/* Stand-in for thunderheadeng.util.filters.ISignalFilter (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util.filters;

import java.io.Serializable;

/** A stateful filter over a stream of samples taken at a fixed rate. */
public interface ISignalFilter extends Serializable {
	/** Feeds the next input sample and returns the filter's output for it. */
	double filter(double sample);
}
