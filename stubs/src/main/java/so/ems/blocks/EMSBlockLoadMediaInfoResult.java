// Stands in for the maker's so.ems.blocks.EMSBlockLoadMediaInfoResult.
package so.ems.blocks;

import so.ems.MultimediaInfo;

public class EMSBlockLoadMediaInfoResult extends EMSBlockObject {

    public EMSBlockLoadMediaInfoResult() {
        super(LOAD_MEDIA_INFO_RESULT);
    }

    public EMSBlockLoadMediaInfoResult(MultimediaInfo info) {
        super(LOAD_MEDIA_INFO_RESULT, info);
    }

    public MultimediaInfo getMultimediaInfo() {
        return (MultimediaInfo) getValue(0);
    }
}
