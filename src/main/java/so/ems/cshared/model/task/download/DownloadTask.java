/*
 * Starts a download for a table row. It checks that the row holds a download resource, marks the
 * row's file state as downloading and then runs the download.
 */
package so.ems.cshared.model.task.download;

import so.ems.cshared.model.EMSResModel;
import so.ems.cshared.model.task.AbstractResourceTask;
import so.ems.cshared.model.task.EMSFldTableRow;
import so.util.Context;

public class DownloadTask extends AbstractResourceTask {

    public DownloadTask(Context context, EMSFldTableRow row, int begin, int end) {
        super(context, row, begin, end);
    }

    @Override
    protected void startProcess() {
        EMSResModel emsResModel = row.getEMSResModel();
        if (emsResModel == null || !emsResModel.isDownloadResource()) {
            throw new IllegalStateException("The resource is not Download Resource");
        }

        row.setFileState(EMSFldTableRow.FileState.DOWNLOAD);
        // The inherited listener hears of completion here only when download() returns true and
        // the model also reports that it is finished.
        if (emsResModel.download() && emsResModel.isFinished()) {
            listener.finished(emsResModel);
        }
    }
}
