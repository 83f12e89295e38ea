/*
 * Pairs a resource model with a transporter that is loaded on demand. Subclasses supply the model,
 * transaction, multimedia info and the processing step that builds the transporter. getLoader runs
 * that step through ProtectLoadingOfData via LoaderImpl.
 */
package so.ems.cshared.model;

import java.rmi.RemoteException;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.cshared.transporter.EMSClientTransaction;
import so.ems.cshared.transporter.EMSResourceTransporter;
import so.util.concurrent.ProtectLoadingOfData;

abstract class EMSResData<M extends EMSResModel, L extends EMSResourceTransporter> {

    private final M model;
    private final ProtectLoadingOfData<L> loader;

    protected EMSResData(EMSResourceInfo info) {
        // createModel runs inside this constructor, before subclass fields are set, so an
        // implementation must not depend on its own fields.
        model = this.createModel(info);
        // No transporter is built here; processing runs only when getLoader asks the protector for
        // a value.
        loader = new ProtectLoadingOfData<>(new LoaderImpl(), false);
    }

    protected abstract M createModel(EMSResourceInfo info);

    protected abstract EMSClientTransaction getTransaction() throws RemoteException;

    protected abstract MultimediaInfo getMultimediaInfo();

    protected abstract MultimediaInfo getRealMultimediaInfo();

    protected abstract L processing();

    protected abstract boolean isModified();

    void free() {
    }

    M getModel() {
        return model;
    }

    L getLoader() {
        // May return null when processing fails, as in DownloadResData.
        return loader.get();
    }

    private class LoaderImpl implements ProtectLoadingOfData.Loader<L> {

        @Override
        public L load() {
            return processing();
        }
    }
}
