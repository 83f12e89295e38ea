// Stands in for the maker's so.ems.MutableEMSResourceInfo: a resource info filled in while it is
// created and uploaded, read only once frozen.
package so.ems;

import java.util.List;

public class MutableEMSResourceInfo extends AbstractEMSResourceInfo {

    private boolean frozen;

    public MutableEMSResourceInfo(Number id, String name, int size, List<String> mimeTypes, String fileName) {
        super(id, name, size, mimeTypes, fileName);
    }

    public MutableEMSResourceInfo(String name, int size, List<String> mimeTypes, String fileName) {
        this(null, name, size, mimeTypes, fileName);
    }

    private void checkNotFrozen() {
        if (frozen) {
            throw new IllegalStateException("The resource info is frozen.");
        }
    }

    public void setId(Number id) {
        checkNotFrozen();
        this.id = id;
    }

    public void addHashSum(String algorithm, byte[] hashSum) {
        checkNotFrozen();
        hashSums.put(algorithm, hashSum);
    }

    public void setDigitSignature(EMSDigitSignature signature) {
        checkNotFrozen();
        this.signature = signature;
    }

    public void setProperty(String key, String value) {
        checkNotFrozen();
        properties.put(key, value);
    }

    public void freeze() {
        frozen = true;
    }
}
