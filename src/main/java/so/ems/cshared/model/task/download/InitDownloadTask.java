/*
 * Starts a download sequence. The constructor stores a TaskSequence in the shared context, and
 * that sequence chains this task to a DownloadTask with bounds 1 to 80. That is followed by a
 * VerifyDigestTask with bounds 80 to 100, then a FinishedTask. The task itself does no work: its
 * one processing step only marks it finished.
 */
package so.ems.cshared.model.task.download;

import so.ems.cshared.model.task.AbstractTaskWorker;
import so.ems.cshared.model.task.EMSFldTableRow;
import so.ems.cshared.model.task.FinishedTask;
import so.ems.cshared.model.task.Task;
import so.ems.cshared.model.task.TaskSequence;
import so.i18n.IntlObj;
import so.util.Context;

public class InitDownloadTask extends AbstractTaskWorker<Boolean> {

    private boolean finished = false;

    public InitDownloadTask(Context context, EMSFldTableRow row) {
        super(context, row, 0, 1);
        // The sequence placed in the context here is what maps this task and the tasks after it to
        // their successors.
        context.set(TaskSequence.class, new TaskSeq());
    }

    @Override
    protected void init() {
    }

    @Override
    protected boolean processTask() {
        // After one call, finished is true, and hasNext and getReturnValue both report it.
        finished = true;
        return false;
    }

    @Override
    protected boolean hasNext() {
        return finished;
    }

    @Override
    protected Boolean getReturnValue() {
        return finished;
    }

    @Override
    protected void free() {
    }

    @Override
    protected IntlObj getTollTip() {
        return null;
    }

    @Override
    protected void doneImpl(Boolean value) {
    }

    /**
     * Download sequence: init, download, signature verification, finish.
     */
    private static class TaskSeq implements TaskSequence {

        @Override
        public Task next(Task current) {
            Context ctx = current.getContext();
            if (current instanceof InitDownloadTask) {
                // Each successor reads the row back from the shared context, and the two integers
                // are its begin and end values, continuing from this task's 0 and 1.
                return new DownloadTask(ctx, ctx.get(EMSFldTableRow.class), 1, 80);
            } else if (current instanceof DownloadTask) {
                return new VerifyDigestTask(ctx, ctx.get(EMSFldTableRow.class), 80, 100);
            } else if (current instanceof VerifyDigestTask) {
                return new FinishedTask(ctx);
            }

            // Any other task, including FinishedTask, maps to itself.
            return current;
        }

        @Override
        public Task fail(Task current, String errorMessage, Throwable exception) {
            // A failure does not advance the sequence: the failing task is returned unchanged.
            return current;
        }
    }
}
