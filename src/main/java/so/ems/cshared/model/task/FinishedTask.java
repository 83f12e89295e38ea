/*
 * Terminal step of a task sequence: every can-check refuses pause, stop and start, and pause is
 * unsupported. Starting it only marks the context's table row as finished, if the context holds a
 * row.
 */
package so.ems.cshared.model.task;

import so.util.Context;

public class FinishedTask extends AbstractSequenceTask {

    public FinishedTask(Context context) {
        super(context);
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canStop() {
        return false;
    }

    @Override
    public boolean canStart() {
        return false;
    }

    @Override
    public boolean pause() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean stop() {
        // Stopping reports success and has no other effect.
        return true;
    }

    @Override
    public boolean start() {
        EMSFldTableRow row = context.get(EMSFldTableRow.class);
        // The row is optional here, so a context without one is left untouched.
        if (row != null) {
            row.setStatus(Status.FINISHED);
        }

        return false;
    }
}
