// Stands in for the maker's so.ems.blocks.EMSBlockError.
package so.ems.blocks;

public class EMSBlockError extends EMSBlockObject {

    public EMSBlockError() {
        super(ERROR);
    }

    public EMSBlockError(String errorMessage) {
        super(ERROR, errorMessage);
    }

    public String getErrorMessage() {
        return (String) getValue(0);
    }
}
