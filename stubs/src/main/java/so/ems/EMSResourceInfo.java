// Stands in for the maker's so.ems.EMSResourceInfo: what the EMS knows of one stored file.
package so.ems;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface EMSResourceInfo {

    Number getId();

    String getName();

    int getSize();

    List<String> getMimeTypes();

    String getFileName();

    Iterator<String> getSupportedHashSum();

    byte[] getHashSum(String algorithm);

    EMSDigitSignature getDigitSignature();

    Map<String, String> getProperties();
}
