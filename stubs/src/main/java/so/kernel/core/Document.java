// Stands in for the host's so.kernel.core.Document: a plain document of the desktop client's
// kernel, with its data, transaction, context and rules, and a commit and close that run them.
package so.kernel.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import so.util.Context;

public class Document {

    private final Context context = new Context();
    private final Map<String, Data> data = new HashMap<>();
    private final Transaction transaction;
    private final TreeMap<Integer, List<Rule>> rules = new TreeMap<>();
    private final List<Rule> closeRules = new ArrayList<>();

    public Document(Transaction transaction) {
        this.transaction = transaction;
    }

    public synchronized void addRule(Rule rule, int order) {
        rules.computeIfAbsent(order, o -> new ArrayList<>()).add(rule);
    }

    /** Adds a rule that runs when the document is closed. */
    public synchronized void addCloseRule(Rule rule) {
        closeRules.add(rule);
    }

    public synchronized Data getData(String name) {
        return data.get(name);
    }

    public synchronized Data setData(String name, Object content) {
        Data d = data.computeIfAbsent(name, n -> new Data());
        d.setContent(content);
        return d;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Runs the rules as the kernel does on a commit: ascending by their number, with the operation in
     * the thread context under "SO.DOCUMENT.COMMITTING", until one consumes the event.
     * @return false when the commit was consumed (cancelled)
     */
    public boolean commit(Operation operation) {
        Context threadContext = Context.getThreadContext();
        KernelEvent event = new KernelEvent(new DataSet(), 0);
        threadContext.set("SO.DOCUMENT.COMMITTING", operation);
        try {
            List<Rule> ordered = new ArrayList<>();
            synchronized (this) {
                rules.values().forEach(ordered::addAll);
            }
            for (Rule rule : ordered) {
                rule.apply(event);
                if (event.isConsumed()) {
                    return false;
                }
            }
            return true;
        } finally {
            threadContext.set("SO.DOCUMENT.COMMITTING", null);
        }
    }

    public void close() {
        KernelEvent event = new KernelEvent(new DataSet(), 0);
        for (Rule rule : new ArrayList<>(closeRules)) {
            rule.apply(event);
        }
    }
}
