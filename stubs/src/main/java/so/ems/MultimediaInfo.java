// Stands in for the maker's so.ems.MultimediaInfo: a media (a field's content) and its resources.
package so.ems;

import java.util.Iterator;

public interface MultimediaInfo {

    Number getMediaId();

    int getResourceCount();

    EMSResourceInfo getResourceInfo(int index);

    Iterator<EMSResourceInfo> getResources();
}
