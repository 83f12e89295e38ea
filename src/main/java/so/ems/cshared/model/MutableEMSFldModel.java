/*
 * Writable field model that passes resource creation, removal and the modified check straight to
 * the shared data holder.
 */
package so.ems.cshared.model;

import java.util.List;

class MutableEMSFldModel extends AbstractEMSFldModel {

    MutableEMSFldModel(EMSFldData data, Number id) {
        super(data, id);
    }

    @Override
    public EMSResModel createResource(String name, int size, List<String> mimeTypes, String fileName) {
        // The holder's fifth argument is always passed as null from this model.
        return data.createResource(name, size, mimeTypes, fileName, null);
    }

    @Override
    public boolean removeResource(int index) {
        return data.removeResource(index);
    }

    @Override
    public boolean isMutableModel() {
        return true;
    }

    @Override
    public boolean isModified() {
        return data.isModified();
    }

}
