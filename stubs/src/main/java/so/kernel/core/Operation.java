// Stands in for the host's so.kernel.core.Operation: the operation that commits a document.
package so.kernel.core;

public class Operation {

    private final String name;

    public Operation(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
