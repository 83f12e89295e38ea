// Stands in for the maker's so.ems.blocks.EMSBlockQueue: the blocks a channel sends, the answers it
// received, and the listeners of running transfers. free() wakes everyone who waits on it.
package so.ems.blocks;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class EMSBlockQueue {

    private final ArrayDeque<EMSBlock> output = new ArrayDeque<>();
    private final Map<Integer, EMSBlock> input = new HashMap<>();
    private final Map<Integer, EMSBlockListener> listeners = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> putGenerations = new HashMap<>();
    private int generation;

    public synchronized void putOutputBlock(EMSBlock block) {
        output.add(block);
        putGenerations.put(block.getId(), generation);
        notifyAll();
    }

    /** Waits for a block to send; fails once the queue is freed meanwhile, so that a writer of a closed connection takes none. */
    public synchronized EMSBlock getOutputBlock() throws IOException {
        final int waitingSince = generation;
        while (output.isEmpty() && waitingSince == generation) {
            try {
                wait();
            } catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }
        }
        if (waitingSince != generation) {
            throw new EOFException("The block queue is freed.");
        }
        return output.poll();
    }

    public void putInputBlock(EMSBlock block) {
        EMSBlockListener listener = listeners.get(block.getId());
        if (listener != null) {
            listener.newBlock(block);
            return;
        }
        synchronized (this) {
            // Only an answer that its caller still awaits is kept: a late one would reach the next request with its id.
            if (Integer.valueOf(generation).equals(putGenerations.get(block.getId()))) {
                input.put(block.getId(), block);
                notifyAll();
            }
        }
    }

    /** Waits for the answer with the id; an error block once the queue is freed since its request was put. */
    public synchronized EMSBlock getInputBlock(int id) {
        final int waitingSince = putGenerations.getOrDefault(id, generation);
        try {
            while (!input.containsKey(id)) {
                if (waitingSince != generation) {
                    return new EMSBlockError("Connection lost.");
                }
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return new EMSBlockError("Interrupted.");
                }
            }
            return input.remove(id);
        } finally {
            putGenerations.remove(id);
        }
    }

    public void registerBlockListener(int id, EMSBlockListener listener) {
        listeners.put(id, listener);
    }

    public void removeBlockListener(int id) {
        listeners.remove(id);
    }

    public EMSBlockListener getBlockListener(int id) {
        return listeners.get(id);
    }

    public Set<Integer> getBlockListenersIDs() {
        return new TreeSet<>(listeners.keySet());
    }

    public void notifyBlockListenerForLostConnection() {
        for (EMSBlockListener listener : listeners.values()) {
            listener.connectionLost();
        }
    }

    /** Drops the blocks not sent and the answers not taken. */
    public synchronized void clear() {
        output.clear();
        input.clear();
    }

    /** Ends the waits of the connection that is lost; its blocks not yet sent are dropped with it. */
    public synchronized void free() {
        output.clear();
        generation++;
        notifyAll();
    }
}
