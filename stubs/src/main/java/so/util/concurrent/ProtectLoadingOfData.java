// Stands in for the maker's so.util.concurrent.ProtectLoadingOfData: data loaded once, under a lock.
package so.util.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProtectLoadingOfData<T> {

    public interface Loader<T> {

        T load();
    }

    private final Loader<T> loader;
    private final Lock lock;
    private final boolean reloadNull;
    private boolean loaded;
    private T data;

    /**
     * @param reloadNull whether a load that gave null is tried again on the next get
     */
    public ProtectLoadingOfData(Loader<T> loader, boolean reloadNull) {
        this(loader, new ReentrantLock(), reloadNull);
    }

    public ProtectLoadingOfData(Loader<T> loader, Lock lock, boolean reloadNull) {
        this.loader = loader;
        this.lock = lock;
        this.reloadNull = reloadNull;
    }

    public T get() {
        lock.lock();
        try {
            if (!loaded) {
                data = loader.load();
                loaded = data != null || !reloadNull;
            }
            return data;
        } finally {
            lock.unlock();
        }
    }

    public void set(T data) {
        lock.lock();
        try {
            this.data = data;
            loaded = true;
        } finally {
            lock.unlock();
        }
    }
}
