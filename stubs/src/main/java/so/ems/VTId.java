// Stands in for the maker's so.ems.VTId: the id of the document version an EMS transaction serves.
package so.ems;

import java.io.Serializable;

public abstract class VTId implements Comparable<VTId> {

    private final String binderName;
    private final String key;

    protected VTId(String binderName, String key) {
        this.binderName = binderName;
        this.key = key;
    }

    public String getBinderName() {
        return binderName;
    }

    /** What the server is told of this id when the transaction opens. */
    public Serializable getSerializableObject() {
        return key;
    }

    @Override
    public int compareTo(VTId other) {
        return key.compareTo(other.key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VTId && key.equals(((VTId) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
