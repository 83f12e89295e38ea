// Stands in for the maker's so.ems.blocks.EMSBlockLoadResource.
package so.ems.blocks;

import so.ems.EMSResourceInfo;

public class EMSBlockLoadResource extends EMSBlockObject {

    public EMSBlockLoadResource() {
        super(LOAD_RESOURCE);
    }

    public EMSBlockLoadResource(EMSResourceInfo info) {
        super(LOAD_RESOURCE, info);
    }

    public EMSResourceInfo getResourceInfo() {
        return (EMSResourceInfo) getValue(0);
    }
}
