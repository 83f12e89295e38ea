// Stands in for the maker's so.util.concurrent.LazyMap: a map whose values are built on demand.
package so.util.concurrent;

import java.util.Collection;

public interface LazyMap<K, V> {

    /** The value of the key, built where absent; null when the builder threw (see getExceptionAndClear). */
    V getAndCreateIfAbsent(K key);

    Throwable getExceptionAndClear(K key);

    boolean remove(K key, V value);

    boolean isEmpty();

    int size();

    Collection<V> values();
}
