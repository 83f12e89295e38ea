// Stands in for the maker's so.util.Context: named values of a thread, a document or a task.
package so.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import so.util.concurrent.LazyInit;

public class Context {

    private static final ThreadLocal<Context> THREAD_CONTEXT = ThreadLocal.withInitial(Context::new);
    private final Map<String, Object> values = new HashMap<>();

    public static Context getThreadContext() {
        return THREAD_CONTEXT.get();
    }

    public Object get(String key) {
        Object value;
        synchronized (values) {
            value = values.get(key);
        }
        try {
            if (value instanceof LazyInit) {
                return ((LazyInit<?>) value).get();
            }
            if (value instanceof Procedure) {
                return ((Procedure) value).callable.call();
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot compute the value of " + key, ex);
        }
        return value;
    }

    public <T> T get(Class<T> type) {
        return get(type.getName(), type);
    }

    public <T> T get(String key, Class<T> type) {
        Object value = get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public void set(String key, Object value) {
        synchronized (values) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }

    public void set(Class<?> type, Object value) {
        set(type.getName(), value);
    }

    /** Sets the value only where the key holds none. */
    public void setValue(String key, Object value) {
        if (get(key) == null) {
            set(key, value);
        }
    }

    public void setLazyInit(String key, LazyInit<?> lazyInit) {
        set(key, lazyInit);
    }

    public void setProcedure(String key, Callable<?> procedure) {
        set(key, new Procedure(procedure));
    }

    private static final class Procedure {

        private final Callable<?> callable;

        Procedure(Callable<?> callable) {
            this.callable = callable;
        }
    }
}
