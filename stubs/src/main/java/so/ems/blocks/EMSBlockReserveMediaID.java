// Stands in for the maker's so.ems.blocks.EMSBlockReserveMediaID.
package so.ems.blocks;

public class EMSBlockReserveMediaID extends EMSBlockObject {

    public EMSBlockReserveMediaID() {
        super(RESERVE_MEDIA_ID);
    }

    public EMSBlockReserveMediaID(Number mediaId) {
        super(RESERVE_MEDIA_ID, mediaId);
    }

    public Number getMediaID() {
        return (Number) getValue(0);
    }
}
