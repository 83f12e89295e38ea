/*
 * Base for a task that follows a resource model's transfer and mirrors it onto a table row. The
 * constructor registers a listener on the row's model; it maps transferred bytes into the task's
 * begin to end progress range, updates the row status from model events, and on completion runs
 * the row's pending resource actions or makes a temporary copy of a download before calling
 * done(). pause, stop and start go through the model, and the row status decides which are
 * allowed.
 */
package so.ems.cshared.model.task;

import java.io.File;

import so.ems.cshared.model.EMSResModel;
import so.ems.cshared.model.EMSResModelListener;
import so.ems.cshared.util.FileOpWorker;
import so.util.Context;

public abstract class AbstractResourceTask extends AbstractTask {

    protected final EMSResModelListener listener;

    protected AbstractResourceTask(Context context, EMSFldTableRow row, int begin, int end) {
        super(context, row, begin, end);

        EMSResModel emsResModel = row.getEMSResModel();

        listener = new FileProgressListener();
        emsResModel.addListener(listener);
    }

    protected abstract void startProcess();

    private File getTemporaryFolder() {
        return context.get("TemporaryFolder", File.class);
    }

    /**
     * The destination takes the row's file name; only a row without a file adopts it, and it is
     * then deleted at JVM exit.
     */
    private void copyToTemp(EMSFldTableRow row, EMSResModel resultModel, boolean view) {
        File tmpDir = getTemporaryFolder();
        File dstFile = new File(tmpDir, row.getFileName());
        File srcFile = resultModel.getFile();

        FileOpWorker cw = new FileOpWorker(srcFile, dstFile, view);

        cw.execute();

        if (row.getFile() == null) {
            dstFile.deleteOnExit();
            row.setFile(dstFile);
        }
    }

    private void executeRowOperations(EMSResModel resultModel) {
        Context ctx = row.getContext();
        ResourceActions actions = ctx.get(ResourceActions.class);
        // Without pending actions only download resources get a temporary copy; other resources
        // are left as they are.
        if (actions == null || actions.isEmpty()) {
            if (resultModel.isDownloadResource()) {
                copyToTemp(row, resultModel, false);
            }
            return;
        }

        for (ResourceAction action : actions) {
            // action id 0 shows the file from a temporary copy
            if (action.getId() == 0) {
                copyToTemp(row, resultModel, true);
                continue;
            }

            action.apply(row, resultModel);
        }

        // The entry is removed so the actions run only once.
        ctx.set(ResourceActions.class, null);
    }

    private void resetTableRowOperation(EMSFldTableRow row) {
        Context ctx = row.getContext();
        ResourceActions actions = ctx.get(ResourceActions.class);
        if (actions != null) {
            actions.clear();
        }

    }

    @Override
    public boolean canPause() {
        EMSResModel emsResModel = row.getEMSResModel();
        // Pausing and stopping need an unfinished model and a row in STARTED, which ioActivity
        // sets on the first I/O after STARTING.
        return emsResModel != null && !emsResModel.isFinished() && Status.STARTED == row.getStatus();
    }

    @Override
    public boolean canStop() {
        EMSResModel emsResModel = row.getEMSResModel();
        return emsResModel != null && !emsResModel.isFinished() && Status.STARTED == row.getStatus();
    }

    @Override
    public boolean canStart() {
        EMSResModel emsResModel = row.getEMSResModel();
        // Allowed with no model or an unfinished one, as long as the row is neither starting nor
        // started.
        return (emsResModel == null || !emsResModel.isFinished()) && Status.STARTED != row.getStatus() && Status.STARTING != row.getStatus();
    }

    @Override
    public boolean pause() {
        EMSResModel emsResModel = row.getEMSResModel();

        if (canPause() && emsResModel.pause()) {

            row.setStatus(Status.PAUSED);
            return true;
        }

        return false;
    }

    @Override
    public boolean stop() {
        EMSResModel emsResModel = row.getEMSResModel();
        if (canStop() && emsResModel.stop()) {
            super.stop();

            resetTableRowOperation(row);
            row.setStatus(Status.STOPPED);

            return true;
        }
        return false;
    }

    @Override
    public boolean start() {
        EMSResModel emsResModel = row.getEMSResModel();
        // Removed first so it is not registered twice, then added back because pause, stop and
        // finish detach it.
        emsResModel.removeListener(listener);
        emsResModel.addListener(listener);

        // When the model does not start a transfer, the subclass starts the process; otherwise the
        // row waits in STARTING for model events. The method returns true either way.
        if (!emsResModel.start()) {
            startProcess();
        } else {
            row.setStatus(Status.STARTING);
        }

        return true;
    }

    private class FileProgressListener implements EMSResModelListener {

        private final long fileSize;
        private boolean copied;

        FileProgressListener() {
            // The size comes from the row context key the table model sets; without it this line
            // throws NullPointerException.
            Number iFileLength = (Number) row.getContext().get("!FileLenght");
            fileSize = iFileLength.longValue();
        }

        @Override
        public void error(EMSResModel resultModel, String errorMessage, Throwable exception) {
            fail(errorMessage, exception);
        }

        @Override
        public void finished(EMSResModel resultModel) {
            // The flag makes the completion work run once even if finished is reported more than
            // once or from several threads.
            synchronized (this) {
                if (copied) {
                    return;
                }

                copied = true;
            }

            executeRowOperations(resultModel);

            resetTableRowOperation(row);

            int current = row.getProgress();
            // Raised one step at a time up to end, so each value passes through setProgress.
            while (current < end) {
                row.setProgress(++current);
            }

            row.fireUpdate();
            resultModel.removeListener(this);
            done();
        }

        @Override
        public void ioActivity(EMSResModel resultModel) {
            // For example, 500,000 of 2,000,000 bytes with range 1 to 80 gives 1 + (int)(0.25 *
            // 79) = 20.
            double ratio = ((double) resultModel.getTransportedBytes()) / fileSize;
            int pos = begin + (int) (ratio * (end - begin));

            int current = row.getProgress();

            // The first I/O activity confirms the start, which enables pause and stop.
            if (Status.STARTING == row.getStatus()) {
                row.setStatus(Status.STARTED);
            }

            if (current != pos) {
                row.setProgress(pos);
                row.fireUpdate();
            }
        }

        @Override
        public void pause(EMSResModel resultModel) {
            row.setStatus(Status.PAUSED);

            row.fireUpdate();
            resultModel.removeListener(this);
        }

        @Override
        public void start(EMSResModel resultModel) {
            row.setStatus(Status.STARTING);

            row.fireUpdate();
        }

        @Override
        public void stop(EMSResModel resultModel) {
            row.setStatus(Status.STOPPED);

            row.fireUpdate();
            resultModel.removeListener(this);
        }
    }
}
