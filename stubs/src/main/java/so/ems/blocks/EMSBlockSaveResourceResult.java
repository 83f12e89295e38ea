// Stands in for the maker's so.ems.blocks.EMSBlockSaveResourceResult.
package so.ems.blocks;

import so.ems.EMSDigitSignature;

public class EMSBlockSaveResourceResult extends EMSBlockObject {

    public EMSBlockSaveResourceResult() {
        super(SAVE_RESOURCE_RESULT);
    }

    public EMSBlockSaveResourceResult(Number resourceId, boolean uploaded, EMSDigitSignature signature) {
        super(SAVE_RESOURCE_RESULT, resourceId, uploaded, signature);
    }

    public Number getResourceID() {
        return (Number) getValue(0);
    }

    /** Whether the server held the content already, so that no data is sent. */
    public boolean isUploaded() {
        return (Boolean) getValue(1);
    }

    public EMSDigitSignature getSignature() {
        return (EMSDigitSignature) getValue(2);
    }
}
