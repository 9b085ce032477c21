/* Stand-in for thunderheadeng.util.PropertySet (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;

/** A serializable {@link IPropertySet}: values by property id; unset properties give their default. */
public class PropertySet implements IPropertySet, Serializable {
	static final long serialVersionUID = 1L;

	private final HashMap<Integer, Object> d_values = new HashMap<Integer, Object>();

	public PropertySet() {
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		Integer id = prop.getId();
		return d_values.containsKey(id) ? (T) d_values.get(id) : prop.getDefault();
	}

	@Override
	public <T> void set(Prop<T> prop, T value) {
		d_values.put(prop.getId(), value);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_values.remove(prop.getId());
	}
}
