/* Stand-in for thunderheadeng.util.LinkedIdentityHashMap (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map whose keys are compared by identity (==), iterated in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
	static final long serialVersionUID = 1L;

	/** Wraps a key so that a LinkedHashMap compares it by identity. */
	private static final class IdKey<K> implements Serializable {
		static final long serialVersionUID = 1L;
		final K key;

		IdKey(K key) {
			this.key = key;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof IdKey && ((IdKey<?>) o).key == key;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(key);
		}
	}

	private final LinkedHashMap<IdKey<K>, V> d_map = new LinkedHashMap<IdKey<K>, V>();
	private transient Set<Map.Entry<K, V>> d_entries;

	public LinkedIdentityHashMap() {
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(new IdKey<Object>(key));
	}

	@Override
	public V get(Object key) {
		return d_map.get(new IdKey<Object>(key));
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(new IdKey<K>(key), value);
	}

	@Override
	public V remove(Object key) {
		return d_map.remove(new IdKey<Object>(key));
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		if (d_entries == null) {
			d_entries = new EntrySet();
		}
		return d_entries;
	}

	private final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
		@Override
		public int size() {
			return d_map.size();
		}

		@Override
		public void clear() {
			d_map.clear();
		}

		@Override
		public Iterator<Map.Entry<K, V>> iterator() {
			final Iterator<Map.Entry<IdKey<K>, V>> it = d_map.entrySet().iterator();
			return new Iterator<Map.Entry<K, V>>() {
				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public Map.Entry<K, V> next() {
					return new Entry(it.next());
				}

				@Override
				public void remove() {
					it.remove();
				}
			};
		}
	}

	/** A view of one mapping; the key is compared by identity. */
	private final class Entry implements Map.Entry<K, V> {
		private final Map.Entry<IdKey<K>, V> d_e;

		Entry(Map.Entry<IdKey<K>, V> e) {
			d_e = e;
		}

		@Override
		public K getKey() {
			return d_e.getKey().key;
		}

		@Override
		public V getValue() {
			return d_e.getValue();
		}

		@Override
		public V setValue(V value) {
			return d_e.setValue(value);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry)) {
				return false;
			}
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			return e.getKey() == getKey() && theUtil.equal(getValue(), e.getValue());
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(getKey()) ^ theUtil.hashCode(getValue());
		}

		@Override
		public String toString() {
			return getKey() + "=" + getValue();
		}
	}
}
