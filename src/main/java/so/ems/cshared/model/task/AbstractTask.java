/*
 * Base for tasks tied to one table row and a begin-to-end progress range; construction puts the
 * row into the context, and stopping rewinds progress to begin and marks the row STOPPED.
 */
package so.ems.cshared.model.task;

import so.util.Context;

public abstract class AbstractTask extends AbstractSequenceTask {

    protected final EMSFldTableRow row;
    protected final int begin;
    protected final int end;

    protected AbstractTask(Context context, EMSFldTableRow row, int begin, int end) {
	super(context);
	this.row = row;
	this.begin = begin;
	this.end = end;
	context.set(EMSFldTableRow.class, row);
    }


    @Override
    public boolean stop() {
	row.setProgress(begin);
	row.setStatus(Status.STOPPED);
	return true;
    }


}
