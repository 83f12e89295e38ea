// Stands in for the maker's so.util.concurrent.LazyConcurrentSkipListMap.
package so.util.concurrent;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListMap;

public class LazyConcurrentSkipListMap<K, V> implements LazyMap<K, V> {

    private final Builder<K, V> builder;
    private final ConcurrentSkipListMap<K, V> values = new ConcurrentSkipListMap<>();
    private final ConcurrentSkipListMap<K, Throwable> exceptions = new ConcurrentSkipListMap<>();

    public LazyConcurrentSkipListMap(Builder<K, V> builder) {
        this.builder = builder;
    }

    @Override
    public synchronized V getAndCreateIfAbsent(K key) {
        V value = values.get(key);
        if (value == null) {
            try {
                value = builder.make(key);
                values.put(key, value);
            } catch (Throwable ex) {
                exceptions.put(key, ex);
            }
        }
        return value;
    }

    @Override
    public Throwable getExceptionAndClear(K key) {
        return exceptions.remove(key);
    }

    @Override
    public boolean remove(K key, V value) {
        return values.remove(key, value);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Collection<V> values() {
        return values.values();
    }
}
