/*
 * Download-only resource model. download takes the loader from its DownloadResData, wraps it in a
 * DownloadTransporter and, when the transfer finishes, stores the loaded file. Upload and setting
 * a file from outside are refused.
 */
package so.ems.cshared.model;

import java.io.File;

import so.ems.EMSResourceInfo;
import so.ems.cshared.transporter.EMSResourceLoader;

class DownloadResModel extends AbstractEMSResModel<EMSResourceLoader> {

    private final DownloadResData resData;

    DownloadResModel(EMSResourceInfo info, DownloadResData resData) {
        super(info);
        this.resData = resData;
    }

    @Override
    public boolean download() {
        final EMSResourceLoader loader = resData.getLoader();
        // No loader means processing failed, so nothing is attached and false is returned.
        if (loader == null) {
            return false;
        }
        setTransporter(new DownloadTransporter(loader));
        // The loader may have finished or failed before this adapter was attached, so those events
        // are replayed here. isError reads the transporter set just above.
        if (loader.isFinished()) {
            getTransporter().finished(loader);
        } else if (isError()) {
            getTransporter().error(loader, null);
        }
        return true;
    }

    @Override
    public boolean upload() {
        throw new UnsupportedOperationException("This resource can download only.");
    }

    @Override
    public void setFile(File file) {
        throw new UnsupportedOperationException("This resource can download only.");
    }

    /**
     * Package-level setter that skips the public setFile refusal; the download transporter uses it
     * on completion.
     */
    void setFileImpl(File file) {
        this.file = file;
    }

    @Override
    public boolean isDownloadResource() {
        return true;
    }

    private class DownloadTransporter extends Transporter<EMSResourceLoader> {

        DownloadTransporter(EMSResourceLoader loader) {
            super(loader);
        }

        @Override
        public void finished(EMSResourceLoader loader) {
            // The file is stored before the finished event fires, so listeners can already read it
            // through getFile.
            DownloadResModel.this.setFileImpl(loader.getResourceFile());
            super.finished(loader);
        }
    }

}
