// Stands in for the maker's so.ems.blocks.EMSBlockAvailableDigAlgorithmsResult.
package so.ems.blocks;

import java.util.ArrayList;
import java.util.List;

public class EMSBlockAvailableDigAlgorithmsResult extends EMSBlockObject {

    public EMSBlockAvailableDigAlgorithmsResult() {
        super(AVAILABLE_DIG_ALGORITHMS_RESULT);
    }

    public EMSBlockAvailableDigAlgorithmsResult(List<String> algorithms) {
        super(AVAILABLE_DIG_ALGORITHMS_RESULT, new ArrayList<>(algorithms));
    }

    @SuppressWarnings("unchecked")
    public List<String> getAvailableDigitalAlgorithms() {
        return (List<String>) getValue(0);
    }
}
