// Stands in for the desktop client's EMSVDModelProvider: makes the EMS model of a document.
package so.ems.stub;

import so.ems.cshared.model.EMSVDModelProvider;
import so.kernel.core.Document;

public class StubVDModelProvider extends EMSVDModelProvider<StubVDModel> {

    @Override
    protected StubVDModel createModel(Document doc) {
        return new StubVDModel(doc);
    }
}
