/* Stand-in for thunderheadeng.util.ListMap (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map kept as a list of entries in insertion order. Keys are found by a linear scan with
 * {@code equals}, so keys need no (consistent) hashCode: for small maps of keys with tolerant equality.
 */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
	static final long serialVersionUID = 1L;

	private final ArrayList<SimpleEntry<K, V>> d_entries = new ArrayList<SimpleEntry<K, V>>();
	private transient Set<Map.Entry<K, V>> d_entrySet;

	public ListMap() {
	}

	private int indexOf(Object key) {
		for (int i = 0; i < d_entries.size(); i++) {
			if (theUtil.equal(key, d_entries.get(i).getKey())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int size() {
		return d_entries.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return indexOf(key) >= 0;
	}

	@Override
	public V get(Object key) {
		int i = indexOf(key);
		return i < 0 ? null : d_entries.get(i).getValue();
	}

	@Override
	public V put(K key, V value) {
		int i = indexOf(key);
		if (i >= 0) {
			return d_entries.get(i).setValue(value);
		}
		d_entries.add(new SimpleEntry<K, V>(key, value));
		return null;
	}

	@Override
	public V remove(Object key) {
		int i = indexOf(key);
		return i < 0 ? null : d_entries.remove(i).getValue();
	}

	@Override
	public void clear() {
		d_entries.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		if (d_entrySet == null) {
			d_entrySet = new AbstractSet<Map.Entry<K, V>>() {
				@Override
				public int size() {
					return d_entries.size();
				}

				@Override
				public void clear() {
					d_entries.clear();
				}

				@Override
				@SuppressWarnings({ "unchecked", "rawtypes" })
				public Iterator<Map.Entry<K, V>> iterator() {
					return (Iterator) d_entries.iterator();
				}
			};
		}
		return d_entrySet;
	}
}
