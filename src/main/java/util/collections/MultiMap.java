package util.collections;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Maps each key to a set of values. Keys and the values of a key keep their insertion order.
 */
public class MultiMap<K, V> {
    private LinkedHashMap<K, Set<V>> map = new LinkedHashMap<K, Set<V>>();

    public void put(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null) {
            values = new LinkedHashSet<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    public void putMultiple(K key, Collection<V> values) {
        for (V value : values) {
            put(key, value);
        }
    }

    /**
     * Null when the key has no values.
     */
    public Set<V> get(K key) {
        return map.get(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }
}
