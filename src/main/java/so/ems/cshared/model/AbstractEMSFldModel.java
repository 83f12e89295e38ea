/*
 * Wraps an EMSFldData holder with a fixed media id and passes resource lookup, digit algorithm
 * listing and property writes on to it, while handing out multimedia info only in read-only form.
 * Subclasses decide mutability. They share the protected data field and the setProperty hook,
 * which a read-only subclass can override to refuse writes.
 */
package so.ems.cshared.model;

import java.util.List;

import so.ems.MultimediaInfo;
import so.ems.MutableMultimediaInfo;

abstract class AbstractEMSFldModel implements EMSFldModel {

    protected final EMSFldData data;
    private final Number id;

    AbstractEMSFldModel(EMSFldData data, Number id) {
        this.data = data;
        this.id = id;
    }

    @Override
    public MultimediaInfo getMultimediaInfo() {
        final MultimediaInfo info = data.getMultimediaInfo();
        // A MutableMultimediaInfo is swapped for its read-only instance, so callers cannot change
        // the holder's info through the returned object; any other info passes through unchanged.
        return info instanceof MutableMultimediaInfo
                ? ((MutableMultimediaInfo) info).getReadOnlyInstance()
                : info;
    }

    @Override
    public MultimediaInfo getMultimediaInfoForCommit() {
        final MultimediaInfo info = data.getMultimediaInfoForCommit();
        // Same read-only wrapping as getMultimediaInfo, applied to the info prepared for commit.
        return info instanceof MutableMultimediaInfo
                ? ((MutableMultimediaInfo) info).getReadOnlyInstance()
                : info;
    }

    @Override
    public Number getMediaId() {
        return id;
    }

    @Override
    public EMSResModel getResource(int index) {
        return data.getResource(index);
    }

    protected EMSFldData getEMSFldData() {
        return data;
    }

    @Override
    public List<String> getAvailableDigitAlgorithms() {
        return data.getAvailableDigitAlgorithms();
    }

    /**
     * Single route for per-resource property writes, kept overridable so a read-only model can
     * block it.
     */
    protected void setProperty(EMSResModel resModel, String key, String value) {
        data.setProperty(resModel, key, value);
    }
}
