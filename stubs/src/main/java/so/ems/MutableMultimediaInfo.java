// Stands in for the maker's so.ems.MutableMultimediaInfo: a media whose resources are added and removed.
package so.ems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MutableMultimediaInfo extends AbstractMultimediaInfo {

    /** A media with the resources of src, or none where src is null. */
    public MutableMultimediaInfo(Number mediaId, MultimediaInfo src) {
        super(mediaId, src == null ? Collections.<EMSResourceInfo>emptyList() : list(src));
    }

    private static List<EMSResourceInfo> list(MultimediaInfo src) {
        List<EMSResourceInfo> rval = new ArrayList<>();
        src.getResources().forEachRemaining(rval::add);
        return rval;
    }

    public MultimediaInfo getReadOnlyInstance() {
        return getUnmutableInstance(getMediaId(), list(this));
    }

    public void addResource(EMSResourceInfo info) {
        resources.add(info);
    }

    public EMSResourceInfo removeResource(int index) {
        return resources.remove(index);
    }

    public boolean removeResource(EMSResourceInfo info) {
        return resources.remove(info);
    }
}
