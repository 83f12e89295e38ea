/*
 * Download variant of EMSResData: it creates a DownloadResModel bound to itself and, when the
 * loader is first needed, asks the client transaction to load the resource described by the model
 * for the current multimedia info.
 */
package so.ems.cshared.model;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.cshared.transporter.EMSClientTransaction;
import so.ems.cshared.transporter.EMSResourceLoader;

abstract class DownloadResData extends EMSResData<DownloadResModel, EMSResourceLoader> {

    DownloadResData(EMSResourceInfo info) {
        super(info);
    }

    @Override
    protected DownloadResModel createModel(EMSResourceInfo info) {
        return new DownloadResModel(info, this);
    }

    @Override
    protected EMSResourceLoader processing() {
        try {
            final EMSClientTransaction transaction = getTransaction();
            final MultimediaInfo multimediaInfo = getMultimediaInfo();
            final EMSResourceInfo resourceInfo = getModel().getResourceInfo();
            // A RemoteException from getTransaction or loadResource is logged and gives a null
            // loader, which DownloadResModel.download treats as failure.
            return transaction.loadResource(multimediaInfo, resourceInfo);
        } catch (RemoteException ex) {
            Logger.getLogger(DownloadResData.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

}
