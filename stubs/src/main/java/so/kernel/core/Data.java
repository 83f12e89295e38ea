// Stands in for the host's so.kernel.core.Data: a named field of a document.
package so.kernel.core;

public class Data {

    private volatile Object content;

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
