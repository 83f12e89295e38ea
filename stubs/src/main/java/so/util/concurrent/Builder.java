// Stands in for the maker's so.util.concurrent.Builder: makes the value of a key.
package so.util.concurrent;

public interface Builder<K, V> {

    V make(K key) throws Exception;
}
