/*
 * Read-only field model: resource creation, removal and property writes throw
 * UnsupportedOperationException, and it always reports itself unmodified. Callers can check
 * isMutableModel before trying a change.
 */
package so.ems.cshared.model;

import java.util.List;

class UnmutableEMSFldModel extends AbstractEMSFldModel {

    UnmutableEMSFldModel(EMSFldData data, Number id) {
        super(data, id);
    }

    @Override
    public EMSResModel createResource(String name, int size, List<String> mimeTypes, String fileName) {
        throw new UnsupportedOperationException("The object is read only.");
    }

    @Override
    public boolean removeResource(int index) {
        throw new UnsupportedOperationException("The object is read only.");
    }

    @Override
    public boolean isMutableModel() {
        return false;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    /**
     * Overriding the inherited hook closes the one write path AbstractEMSFldModel offers, while
     * reads still go to the data holder.
     */
    @Override
    protected void setProperty(EMSResModel resModel, String key, String value) {
        throw new UnsupportedOperationException("The object is read only.");
    }
}
