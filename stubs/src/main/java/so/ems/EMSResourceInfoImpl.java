// Stands in for the maker's so.ems.EMSResourceInfoImpl: a read-only copy of a resource info.
package so.ems;

import java.util.Iterator;

public class EMSResourceInfoImpl extends AbstractEMSResourceInfo {

    public EMSResourceInfoImpl(EMSResourceInfo src) {
        super(src.getId(), src.getName(), src.getSize(), src.getMimeTypes(), src.getFileName());
        for (Iterator<String> it = src.getSupportedHashSum(); it.hasNext();) {
            String algorithm = it.next();
            hashSums.put(algorithm, src.getHashSum(algorithm));
        }
        signature = src.getDigitSignature();
        properties.putAll(src.getProperties());
    }
}
