// Stands in for the maker's so.ems.blocks.EMSBlockCopyResourceResult.
package so.ems.blocks;

public class EMSBlockCopyResourceResult extends EMSBlockObject {

    public EMSBlockCopyResourceResult() {
        super(COPY_RESOURCE_RESULT);
    }

    public EMSBlockCopyResourceResult(Number resourceId) {
        super(COPY_RESOURCE_RESULT, resourceId);
    }

    public Number getResourceId() {
        return (Number) getValue(0);
    }
}
