// Stands in for the host's so.kernel.core.ViewVersionId: the version of a document that is only viewed.
package so.kernel.core;

public class ViewVersionId {

    private final String binderName;
    private final String version;

    public ViewVersionId(String binderName, String version) {
        this.binderName = binderName;
        this.version = version;
    }

    public String getBinderName() {
        return binderName;
    }

    @Override
    public String toString() {
        return binderName + ":" + version;
    }
}
