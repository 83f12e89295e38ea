/*
 * Connects an upload-only resource to the server transaction. createModel builds an UploadResModel
 * that keeps a reference back to this data object. processing asks the transaction to save the
 * model's file, together with the multimedia info and the resource info, and returns the resulting
 * uploader. Subclasses supply the uploadingStarted and uploadingFinished hooks, which the model
 * calls around a transfer.
 */
package so.ems.cshared.model;

import java.io.File;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.cshared.transporter.EMSClientTransaction;
import so.ems.cshared.transporter.EMSResourceUploader;

/**
 * Manage uploaded resource data.
 */
abstract class UploadResData extends EMSResData<UploadResModel, EMSResourceUploader> {

    /**
     * Create uploaded resource data.
     */
    UploadResData(EMSResourceInfo emsResourceInfo) {
        super(emsResourceInfo);
    }

    abstract void uploadingStarted();

    abstract void uploadingFinished();

    @Override
    protected UploadResModel createModel(EMSResourceInfo resInfo) {
        // Passing this lets the model call processing and the start and finish hooks later.
        return new UploadResModel(resInfo, this);
    }

    @Override
    protected EMSResourceUploader processing() {
        try {
            EMSClientTransaction transaction = getTransaction();
            MultimediaInfo multimediaInfo = getMultimediaInfo();
            EMSResourceInfo resourceInfo = getModel().getResourceInfo();
            File file = getModel().getFile();
            return transaction.saveResource(multimediaInfo, resourceInfo, file);
        } catch (RemoteException ex) {
            Logger.getLogger(UploadResData.class.getName()).log(Level.SEVERE, null, ex);
            // A null uploader tells upload() in the model to return false, so the RemoteException
            // is only logged.
            return null;
        }
    }
}
