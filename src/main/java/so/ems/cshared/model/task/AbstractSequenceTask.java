/*
 * Base for tasks that run as steps of a TaskSequence found in the shared Context. done and fail
 * look up the sequence and the EMSFldTableRow in that context, ask the sequence for the next task,
 * record it on the row and start it. If either lookup is null, both methods return without any
 * effect. fail also handles the case where the sequence keeps the current task: it then stores the
 * error on the row's context and marks the row ERROR.
 */
package so.ems.cshared.model.task;

import so.util.Context;

public abstract class AbstractSequenceTask implements Task {

    protected final Context context;

    public AbstractSequenceTask(Context context) {
        // Rejected here because done and fail dereference the context without checking it.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        this.context = context;
    }

    @Override
    public final Context getContext() {
        return context;
    }

    protected void done() {
        TaskSequence sequence = context.get(TaskSequence.class);
        if (sequence == null) {
            return;
        }

        EMSFldTableRow row = context.get(EMSFldTableRow.class);
        if (row == null) {
            return;
        }

        Task next = sequence.next(this);
        // If next is this, the sequence stays on the current task and nothing changes. If next is
        // null, the row's current task is cleared and nothing is started.
        if (next != this) {
            row.setCurrentTask(next);
            if (next != null) {
                next.start();
            }
        }
    }

    protected void fail(String errorMessage, Throwable exception) {
        TaskSequence sequence = context.get(TaskSequence.class);
        if (sequence == null) {
            return;
        }

        EMSFldTableRow row = context.get(EMSFldTableRow.class);
        if (row == null) {
            return;
        }

        Task next = sequence.fail(this, errorMessage, exception);
        if (next != this) {
            row.setCurrentTask(next);
            if (next != null) {
                next.start();
            }
        } else {
            // The failure stays on this task, so the message and exception are stored under the
            // "!TR_Error" keys of the row's own context before the row is set to ERROR.
            Context ctx = row.getContext();
            ctx.set("!TR_Error", errorMessage);
            ctx.set("!TR_Error.Exception", exception);
            row.setStatus(Status.ERROR);
        }
    }
}
