// Stands in for the maker's so.util.ThreadPool: runs a task on a daemon thread of its own.
package so.util;

public final class ThreadPool {

    private ThreadPool() {
    }

    public static void startThread(int priority, Runnable task) {
        Thread thread = new Thread(task);
        thread.setPriority(priority);
        thread.setDaemon(true);
        thread.start();
    }
}
