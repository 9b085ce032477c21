/* Stand-in for thunderheadeng.util.TeciProps (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.util.Properties;

/** Application preferences: string key/value pairs (serializable, as the Engine holds them). */
public class TeciProps extends Properties {
	static final long serialVersionUID = 1L;

	public TeciProps() {
	}
}
