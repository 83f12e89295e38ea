/*
 * Keeps resource actions in a TreeSet, so iteration follows their compareTo order: the view action
 * first, then save actions by destination path.
 */
package so.ems.cshared.model.task;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ResourceActions implements Iterable<ResourceAction> {

    private final SortedSet<ResourceAction> actions = new TreeSet<ResourceAction>();

    public ResourceActions() {
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }

    @Override
    public Iterator<ResourceAction> iterator() {
        return actions.iterator();
    }

    /**
     * An action that compares equal to one already held is not added.
     */
    public void add(ResourceAction action) {
        actions.add(action);
    }

    void clear() {
        actions.clear();
    }
}
