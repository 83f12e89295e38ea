// Stands in for the maker's so.ems.blocks.EMSBlockSaveResourceDone.
package so.ems.blocks;

import so.ems.EMSDigitSignature;

public class EMSBlockSaveResourceDone extends EMSBlockObject {

    public EMSBlockSaveResourceDone() {
        super(SAVE_RESOURCE_DONE);
    }

    public EMSBlockSaveResourceDone(EMSDigitSignature signature) {
        super(SAVE_RESOURCE_DONE, signature);
    }

    public EMSDigitSignature getSignature() {
        return (EMSDigitSignature) getValue(0);
    }
}
