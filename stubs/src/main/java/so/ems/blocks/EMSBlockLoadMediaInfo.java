// Stands in for the maker's so.ems.blocks.EMSBlockLoadMediaInfo.
package so.ems.blocks;

public class EMSBlockLoadMediaInfo extends EMSBlockObject {

    public EMSBlockLoadMediaInfo() {
        super(LOAD_MEDIA_INFO);
    }

    public EMSBlockLoadMediaInfo(Number mediaId) {
        super(LOAD_MEDIA_INFO, mediaId);
    }

    public Number getMediaId() {
        return (Number) getValue(0);
    }
}
