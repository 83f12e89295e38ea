/*
 * Runs a task's steps on a SwingWorker background thread and maps them onto the row's progress
 * ticks from begin to end. start creates or replaces the worker and marks the row STARTING. The
 * background loop calls init, then processTask while hasNext holds, publishing a tick per
 * successful step, then getReturnValue, and calls free afterwards in every case. Published ticks
 * are folded on the Swing event thread into the row's progress or, for the initial -1 marker, into
 * its progress tooltip. When the worker ends, a non-null result goes to doneImpl and then to done;
 * stop cancels cooperatively, and a later start waits for the old run's cleanup.
 */
package so.ems.cshared.model.task;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import so.ems.cshared.model.EMSResModel;
import so.i18n.IntlObj;
import so.util.Context;

public abstract class AbstractTaskWorker<T> extends AbstractTask {


    /**
     * Holds the active worker or null; it is swapped by compare-and-set so that concurrent start
     * and stop calls agree on one worker.
     */
    private final AtomicReference<SwingWorkerImpl> worker;
    // a restarted task runs only after the stopped worker has freed what the task holds
    private final Lock running = new ReentrantLock();
    /**
     * Next tick to publish, advanced only by the background loop; it starts at begin and is
     * rewound to begin when a run is cancelled.
     */
    private int current;

    protected AbstractTaskWorker(Context context, EMSFldTableRow row, int begin, int end) {
	super(context, row, begin, end);
	worker = new AtomicReference<>();
	current = begin;
    }


    /**
     * Called on the background thread before the loop while the running lock is held; an exception
     * here is reported through fail and aborts the run, but free still runs.
     */
    protected abstract void init() throws Exception;


    /**
     * Performs one step; true advances progress by one tick and false does not, so steps may
     * outnumber ticks.
     */
    protected abstract boolean processTask() throws Exception;

    protected abstract boolean hasNext();

    /**
     * The value handed to doneImpl; a null result skips both doneImpl and done.
     */
    protected abstract T getReturnValue();
    /**
     * Called from the background finally block after every run, whether it succeeded, failed or
     * was cancelled, so it must cope with init not having completed.
     */
    protected abstract void free();

    /**
     * Shown as the row's TR_PROGRESS tooltip when a run begins.
     */
    protected abstract IntlObj getTollTip();

    protected abstract void doneImpl(T value);

    protected final int getCurrent() {
        return current;
    }

    /**
     * Attaches the resource model only once: a second call throws IllegalArgumentException, and
     * the row must be an EMSFldTableRowImpl or the cast fails.
     */
    protected void setRowResModel(EMSResModel resModel) {
        if (row.getEMSResModel() != null) {
            throw new IllegalArgumentException();
        }
        ((EMSFldTableRowImpl) row).setEMSResModel(resModel);
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canStop() {
	// Stoppable only while a worker exists that is neither cancelled nor finished.
	SwingWorkerImpl sw = worker.get();
	return sw != null && !sw.isCancelled() && !sw.isDone();
    }

    @Override
    public boolean canStart() {
	// Startable when there is no worker (never started, or cleared by stop) or the last one was
	// cancelled; a worker that completed normally blocks a restart.
	SwingWorkerImpl sw = worker.get();
        return sw == null || sw.isCancelled();
    }

    @Override
    public boolean pause() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public final boolean stop() {
	SwingWorkerImpl sw = worker.get();
	if (sw == null) {
	    return false;
	}

	// Only the caller that clears the reference cancels, so racing stops cancel once, and the
	// losing caller still returns true. cancel(false) does not interrupt; the loop notices at its
	// next isCancelled check.
	if (worker.compareAndSet(sw, null)) {
	    sw.cancel(false);
	}
	return true;
    }




    @Override
    public final boolean start() {
	SwingWorkerImpl sw = worker.get();
	if (sw == null) {
	    sw = new SwingWorkerImpl();
	    if (!worker.compareAndSet(null, sw)) {
		return false;
	    }
	} else if (sw.isCancelled()) {
	    // A cancelled SwingWorker cannot run again, so a fresh one replaces it; the second
	    // compare-and-set covers a stop that cleared the reference in the meantime.
	    SwingWorkerImpl replacement = new SwingWorkerImpl();
	    if (worker.compareAndSet(sw, replacement) || worker.compareAndSet(null, replacement)) {
		sw = replacement;
	    } else {
		return false;
	    }
	} else if (sw.isDone()) {
	    return false;
	}
        // STARTING is set before execute, so the row shows it until the background thread sets
        // STARTED.
        row.setStatus(Status.STARTING);
	sw.execute();
	return true;
    }


    /**
     * A failed or cancelled run yields null here and triggers neither doneImpl nor done.
     */
    private void done(T value) {
	if (value != null) {
	    doneImpl(value);
	    done();
	}
    }

    private class SwingWorkerImpl extends SwingWorker<T, Integer> {

        @Override
        protected T doInBackground() throws Exception {
            row.setStatus(Status.STARTED);
            running.lock();
            try {
                init();
                // -1 is a marker: process sees a negative maximum and sets the progress tooltip
                // instead of the progress.
                publish(-1);
                while (hasNext()) {
                    // Cancellation surfaces as InterruptedException, which is rethrown without
                    // fail, so a stop is not reported as an error.
                    if (isCancelled()) {
                        throw new InterruptedException("Interruped");
                    }
                    // Ticks are capped at end even if more steps succeed.
                    if (processTask() && current <= end) {
                        publish(current++);
                    }
                }
                // Fills the ticks left when the steps run out, so a completed run's last tick is
                // end. With begin 0, end 3 and two successful steps, 0 and 1 come from the loop
                // and 2 and 3 come from here.
                while(current <= end){
                    publish(current++);
                }
                return getReturnValue();
            } catch (InterruptedException ex) {
                throw ex;
            } catch (Exception ex) {
                // Other failures are reported via fail and rethrown, so get in done sees them as
                // an ExecutionException.
                fail(ex.getMessage(), ex);
                throw ex;
            } finally {
                AbstractTaskWorker.this.free();
                // A cancelled run rewinds to begin so that the next run starts from the first
                // tick.
                if (isCancelled()) {
                    current = begin;
                    publish(current);
                }
                running.unlock();

            }
        }

        @Override
        protected final void process(List<Integer> chunks) {
            super.process(chunks);
            int max = -1;
            for (Integer v : chunks) {
                if (v > max) {
                    max = v;
                }
            }
            // Once the worker is cancelled, batched ticks are ignored and progress shows begin.
            if (isCancelled()) {
                max = begin;
            }
            // A batch holding only the -1 marker sets the tooltip; if the marker arrives together
            // with real ticks, that batch sets progress instead.
            if (max >= 0) {
                row.setProgress(max);
            } else {
                row.setToolTip(EMSTaskConstant.TR_PROGRESS, getTollTip());
            }
            row.fireUpdate();
        }

        @Override
        protected void done() {
            T val = null;
            try {
                // get re-raises how the run ended: cancelled, interrupted, or failed with the
                // background exception. Each of these leaves val null.
                val = get();
            } catch (CancellationException ex) {
                Logger.getLogger(SwingWorkerImpl.class.getName()).log(Level.INFO, "Task canceled: " + AbstractTaskWorker.this);
            } catch (InterruptedException ex) {
                Logger.getLogger(AbstractTaskWorker.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(AbstractTaskWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
            AbstractTaskWorker.this.done(val);
        }
    }
}
