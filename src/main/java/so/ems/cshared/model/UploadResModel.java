/*
 * Drives an upload-only resource. upload() needs a file and then asks resData.processing() for an
 * uploader. It raises uploadingStarted and wraps the uploader in UploadTransporter. The
 * transporter's finished and error callbacks, start() when it fails, and fireStop all call
 * uploadingFinished, so the start and finish hooks bracket each path. On success, the
 * server-assigned id and signature are copied into the resource info, which is then frozen.
 */
package so.ems.cshared.model;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSResourceInfo;
import so.ems.MutableEMSResourceInfo;
import so.ems.cshared.transporter.EMSResourceUploader;

/**
 * Control communication with server during transportation uploaded resource.
 */
class UploadResModel extends AbstractEMSResModel<EMSResourceUploader> {

    private final UploadResData resData;

    /**
     * Create control object for uploaded resource.
     */
    UploadResModel(EMSResourceInfo resInfo, UploadResData resData) {
        super(resInfo);
        this.resData = resData;
    }

    /**
     * This resource can only uploaded.
     */
    @Override
    public boolean download() {
        // download() throws on every call; isDownloadResource reports false for the same reason.
        throw new UnsupportedOperationException("This resource can only uploaded.");
    }

    /**
     * Start transportation uploaded resource from client to server.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public boolean upload() {
        // Without a file, no server call is made and the upload reports false.
        if (file == null) {
            return false;
        }

        EMSResourceUploader uploader = resData.processing();
        if (uploader == null) {
            return false;
        }

        // The start hook is raised only after an uploader exists, so a failed processing call
        // never leaves a started state behind.
        resData.uploadingStarted();

        setTransporter(new UploadTransporter(uploader));

        // If the inherited state already reads finished or error, the matching callback is fired
        // here so the id copy or the finish hook still happens.
        if (isFinished()) {
            getTransporter().finished(uploader);
        } else if (isError()) {
            getTransporter().error(uploader, null);
        }

        return true;
    }

    @Override
    public boolean start() {
        resData.uploadingStarted();

        // When super.start() fails, uploadingFinished is called right away to balance the start
        // hook raised above.
        boolean rval = super.start();
        if (!rval) {
            resData.uploadingFinished();
        }

        return rval;
    }

    @Override
    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public boolean isDownloadResource() {
        return false;
    }

    @Override
    protected void fireStop() {
        super.fireStop();
        resData.uploadingFinished();
    }

    /**
     * Attaches an existing uploader without calling processing or raising uploadingStarted.
     */
    void initCopyTransporter(EMSResourceUploader copyTransporter) {
        setTransporter(new UploadTransporter(copyTransporter));
    }

    private class UploadTransporter extends AbstractEMSResModel<EMSResourceUploader>.Transporter<EMSResourceUploader> {

        UploadTransporter(EMSResourceUploader uploader) {
            super(uploader);
        }

        @Override
        public void finished(EMSResourceUploader transporter) {
            try {
                // The finish hook runs before the id is read; if a later step throws
                // IllegalStateException, error() below calls it as well.
                resData.uploadingFinished();
                Number resId = transporter.getResourceId();

                // The id and signature come from the finished uploader, and freeze is called only
                // after both are set.
                MutableEMSResourceInfo resInfo = (MutableEMSResourceInfo) getResourceInfo();

                resInfo.setId(resId);
                resInfo.setDigitSignature(transporter.getSignature());

                resInfo.freeze();

                super.finished(transporter);
            } catch (IllegalStateException ex) {
                Logger.getLogger(UploadTransporter.class.getName()).log(Level.SEVERE, null, ex);
                // An IllegalStateException turns a finish into the error path instead of
                // completing it.
                error(transporter, ex);
            }
        }

        @Override
        public void error(EMSResourceUploader transporter, Throwable exception) {
            resData.uploadingFinished();
            super.error(transporter, exception);
        }
    }
}
