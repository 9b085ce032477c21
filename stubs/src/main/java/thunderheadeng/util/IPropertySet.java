/* Stand-in for thunderheadeng.util.IPropertySet (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.Serializable;

/** An object holding typed properties, each with a default value. */
public interface IPropertySet {
	/** The property's value, or its default when unset. */
	<T> T get(Prop<T> prop);

	<T> void set(Prop<T> prop, T value);

	/** Unsets the property (get gives the default again). */
	<T> void remove(Prop<T> prop);

	/** A property key: an id unique within its owner's properties, and a default value. */
	public static class Prop<T> implements Serializable {
		static final long serialVersionUID = 1L;

		private final int d_id;
		private final T d_default;

		public Prop(int id, T defaultValue) {
			d_id = id;
			d_default = defaultValue;
		}

		public int getId() {
			return d_id;
		}

		public T getDefault() {
			return d_default;
		}
	}
}
