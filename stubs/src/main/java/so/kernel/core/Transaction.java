// Stands in for the host's so.kernel.core.Transaction: a document's transaction on a binder (server).
package so.kernel.core;

import java.util.concurrent.atomic.AtomicLong;

public class Transaction {

    private static final AtomicLong IDS = new AtomicLong();
    private final String binderName;
    private final long id = IDS.incrementAndGet();

    public Transaction(String binderName) {
        this.binderName = binderName;
    }

    public String getBinderName() {
        return binderName;
    }

    @Override
    public String toString() {
        return binderName + ":" + id;
    }
}
