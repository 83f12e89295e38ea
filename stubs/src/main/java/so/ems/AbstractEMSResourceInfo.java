// Stands in for the maker's so.ems.AbstractEMSResourceInfo: the fields of a resource info.
package so.ems;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractEMSResourceInfo implements EMSResourceInfo, Serializable {

    protected Number id;
    protected final String name;
    protected final int size;
    protected final List<String> mimeTypes;
    protected final String fileName;
    protected final Map<String, byte[]> hashSums = Collections.synchronizedMap(new LinkedHashMap<>());
    protected EMSDigitSignature signature;
    protected final Map<String, String> properties = Collections.synchronizedMap(new LinkedHashMap<>());
    private boolean propertiesModified;

    protected AbstractEMSResourceInfo(Number id, String name, int size, List<String> mimeTypes, String fileName) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.mimeTypes = mimeTypes == null ? new ArrayList<>() : new ArrayList<>(mimeTypes);
        this.fileName = fileName;
    }

    @Override
    public Number getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public List<String> getMimeTypes() {
        return Collections.unmodifiableList(mimeTypes);
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public Iterator<String> getSupportedHashSum() {
        synchronized (hashSums) {
            return new ArrayList<>(hashSums.keySet()).iterator();
        }
    }

    @Override
    public byte[] getHashSum(String algorithm) {
        return hashSums.get(algorithm);
    }

    @Override
    public EMSDigitSignature getDigitSignature() {
        return signature;
    }

    @Override
    public Map<String, String> getProperties() {
        synchronized (properties) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        }
    }

    /** The properties stay changeable through this view whatever else of the info is read only. */
    public PropertyMutableEMSResourceInfo getMutablePropery() {
        return new PropertyMutableEMSResourceInfo() {

            @Override
            public void setProperty(String key, String value) {
                properties.put(key, value);
                propertiesModified = true;
            }

            @Override
            public boolean isModified() {
                return propertiesModified;
            }
        };
    }
}
