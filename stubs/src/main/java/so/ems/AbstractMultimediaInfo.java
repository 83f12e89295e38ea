// Stands in for the maker's so.ems.AbstractMultimediaInfo: a media id with its list of resources.
package so.ems;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractMultimediaInfo implements MultimediaInfo, Serializable {

    private final Number mediaId;
    protected final List<EMSResourceInfo> resources;

    protected AbstractMultimediaInfo(Number mediaId, List<EMSResourceInfo> resources) {
        this.mediaId = mediaId;
        this.resources = Collections.synchronizedList(new ArrayList<>(resources));
    }

    public static MultimediaInfo getUnmutableInstance(Number mediaId, List<EMSResourceInfo> resources) {
        return new AbstractMultimediaInfo(mediaId, resources) {
        };
    }

    @Override
    public Number getMediaId() {
        return mediaId;
    }

    @Override
    public int getResourceCount() {
        return resources.size();
    }

    @Override
    public EMSResourceInfo getResourceInfo(int index) {
        return resources.get(index);
    }

    @Override
    public Iterator<EMSResourceInfo> getResources() {
        synchronized (resources) {
            return Collections.unmodifiableList(new ArrayList<>(resources)).iterator();
        }
    }
}
