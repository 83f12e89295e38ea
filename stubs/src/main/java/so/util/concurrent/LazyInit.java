// Stands in for the maker's so.util.concurrent.LazyInit: a value computed once, on its first get.
package so.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class LazyInit<T> {

    private final Callable<T> callable;
    private boolean inited;
    private T value;

    public LazyInit(Callable<T> callable) {
        this.callable = callable;
    }

    public synchronized T get() throws InterruptedException, ExecutionException {
        if (!inited) {
            try {
                value = callable.call();
            } catch (InterruptedException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new ExecutionException(ex);
            }
            inited = true;
        }
        return value;
    }

    public synchronized void clear() {
        inited = false;
        value = null;
    }

    public synchronized boolean isInited() {
        return inited;
    }
}
