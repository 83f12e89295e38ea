// Stands in for the maker's so.ems.impl.ViewVTId: the id of a viewed document version.
package so.ems.impl;

import so.ems.VTId;
import so.kernel.core.ViewVersionId;

public class ViewVTId extends VTId {

    public ViewVTId(ViewVersionId id) {
        super(id.getBinderName(), "V:" + id);
    }
}
