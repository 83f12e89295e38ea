/*
 * Holds the state of one file row: status, progress ticks, per-column tooltips, the current task,
 * a shared context and, once attached, the resource model. Changes to the task, progress, tooltip,
 * status and context entries are announced through PropertyChangeSupport, while fireUpdate
 * separately notifies row listeners. Resource properties written through the context before a
 * model is attached are buffered, and setEMSResModel flushes them into the model. start, pause and
 * stop drive the current task, and the single FinishedFuture returned by start blocks until the
 * status reaches a terminal value.
 */
package so.ems.cshared.model.task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import so.ems.cshared.model.EMSResModel;
import so.i18n.IntlObj;
import so.util.Context;

public class EMSFldTableRowImpl implements EMSFldTableRow {

    public static final String PROP_CURRENTTASK = "currentTask";
    public static final String PROP_PROGRESS = "progress";
    public static final String PROP_TOOLTIP = "tooltip";
    public static final String PROP_STATUS = "status";
    private final CopyOnWriteArrayList<FldTableRowListener> listeners = new CopyOnWriteArrayList<>();
    private final PropertyChangeSupport pclSupport = new PropertyChangeSupport(this);
    /**
     * Must stay after pclSupport: its constructor registers itself there, and field initializers
     * run in declaration order.
     */
    private final Future<Boolean> finishedFuture= new FinishedFuture();
    private final AbstractEMSFldTableModel model;
    private EMSResModel resModel;

    private final Context context = new ContextImpl();
    private Task currentTask;
    private final Map<String, IntlObj> toolTips = new HashMap<>();
    private File file;          // current File
    private final String fileName;  // unmodifiable File name
    private int progress = 0;       // Number of "ticks" about operation for this file
    private FileState fileState = FileState.UNKNOWN;

    EMSFldTableRowImpl(AbstractEMSFldTableModel tableModel, File file, String fileName) {
        this.model = tableModel;
        this.file = file;
        this.fileName = fileName;
    }

    @Override
    public void addFldTableRowListener(FldTableRowListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeFldTableRowListener(FldTableRowListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pclSupport.removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pclSupport.removePropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pclSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pclSupport.addPropertyChangeListener(listener);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Task getCurrentTask() {
        return currentTask;
    }

    @Override
    public void setCurrentTask(Task currentTask) {
        Task oldCurrentTask = this.currentTask;
        this.currentTask = currentTask;
        pclSupport.firePropertyChange(PROP_CURRENTTASK, oldCurrentTask, currentTask);
    }

    @Override
    public void setProgress(int progress) {
        int oldProgress = this.progress;
        this.progress = progress;
        // PropertyChangeSupport skips the event when the old and new values are equal, so setting
        // the same progress twice fires only once.
        pclSupport.firePropertyChange(PROP_PROGRESS, oldProgress, progress);
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public IntlObj getToolTip(String columnName) {
        return toolTips.get(columnName);
    }

    @Override
    public void setToolTip(String columnName, IntlObj toolTip) {
        toolTips.put(columnName, toolTip);
        // The column name travels as the old value with null as the new one, so the event fires
        // for any non-null column name, even when the tooltip is unchanged; a null column name
        // fires nothing.
        pclSupport.firePropertyChange(PROP_TOOLTIP, columnName, null);
    }

    @Override
    public EMSResModel getEMSResModel() {
        return resModel;
    }

    /**
     * Synchronized with setTempProperty so that buffering and flushing don't interleave; buffered
     * properties are written into the new model, then the buffer is cleared and row listeners are
     * updated.
     */
    synchronized void setEMSResModel(EMSResModel resModel) {
        this.resModel = resModel;
        @SuppressWarnings("unchecked")
        Map<String, String> props = (Map<String, String>) propertiesUpdater.get(this);
        if( props != null ){
            model.setProperties(resModel, props);
            propertiesUpdater.set(this, null);
            fireUpdate();
        }
    }
    /**
     * Starts as UNDEFINED; FinishedFuture reads it to decide whether a waiter may return.
     */
    private Status status = Status.UNDEFINED; // Status info (start, pause e.t.c)

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {
        Status oldStatus = this.status;
        this.status = status;
        pclSupport.firePropertyChange(PROP_STATUS, oldStatus, status);
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public void fireUpdate() {
        // Listeners are called in registration order on the calling thread.
        if( listeners.isEmpty() ){
            return;
        }
        List<FldTableRowListener> copy = new ArrayList<>(listeners);
        for (FldTableRowListener listener : copy) {
            listener.update(this);
        }
    }


    @Override
    public void setFileState(FileState fileState) {
        this.fileState = fileState;
    }

    @Override
    public FileState getFileState() {
        return fileState;
    }





    /**
     * Clears the ResourceActions held in the context, if there are any; stop calls this only after
     * the task accepts the stop.
     */
    private void resetTableRowOperation() {
        ResourceActions actions = context.get(ResourceActions.class);
        if (actions != null) {
            actions.clear();
        }
    }

    void free(){
        // The background retry starts only for a task that is running (cannot start) and refuses
        // an immediate stop.
        if( currentTask != null && !currentTask.canStart() && !currentTask.stop() ){
            final Task[] task = new Task[]{currentTask};
            // Keep retrying to stop the current task in the background until it succeeds
            Runnable r = new Runnable() {

                public void run() {
                    // Retries while the remembered task is no longer the row's current one or
                    // still refuses to stop. Each pass switches to whatever task is current, tries
                    // to stop it and then waits 50 ms, ignoring interrupts.
                    while (currentTask != task[0] || !task[0].stop()) {
                        task[0] = currentTask;
                        if (task[0].stop()) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            };
            new Thread(r).start();
        }
        // The free event fires at once, without waiting for the background retry.
        pclSupport.firePropertyChange("free", false, true);
    }


    @Override
    public Future<Boolean> start() {
        // && binds tighter than ||, so a finished model, or a row already STARTED, returns the
        // future without touching the task.
        if (resModel != null && resModel.isFinished() || Status.STARTED == status) {
            return finishedFuture;
        }
        if (currentTask == null) {
            // The table model creates the task on the first start, and it is reused afterwards.
            currentTask = model.createTask(this);
        }
        currentTask.start();

        return finishedFuture;
    }


    @Override
    public void pause() {
        // Only a STARTED row with an unfinished model can pause; PAUSED is set only when the task
        // supports pausing and accepts it.
        if( resModel == null || resModel.isFinished()  || Status.STARTED != status ){
            return;
        }
		Task task = getCurrentTask();
		if (task != null && task.canPause() && task.pause()) {
                    setStatus(Status.PAUSED);
		}

    }

    @Override
    public void stop() {
        if( resModel == null || resModel.isFinished()  || Status.STARTED != status ){
            return;
        }
        Task task = getCurrentTask();
        // STOPPED is set, and the context's actions cleared, only when the task accepts the stop.
        if( task != null && task.canStop() && task.stop() ){
            resetTableRowOperation();
            setStatus(Status.STOPPED);
        }

    }
    /**
     * Buffer for resource properties written before a model exists, otherwise null; it is read and
     * swapped through propertiesUpdater.
     */
    private volatile Map<String, String> properties;
    /**
     * Uses the raw Map type because a class literal cannot carry generics; readers cast back to
     * Map<String, String>.
     */
    private static final AtomicReferenceFieldUpdater<EMSFldTableRowImpl, Map> propertiesUpdater
            = AtomicReferenceFieldUpdater.newUpdater(EMSFldTableRowImpl.class, Map.class, "properties");

    /**
     * Shared by every start call and completed by the row's status rather than by the task, since
     * it listens to the row's own property changes.
     */
    private class FinishedFuture implements Future<Boolean>, PropertyChangeListener {

        private final Lock mutex = new ReentrantLock();
        private final Condition cndFinishTask = mutex.newCondition();

        FinishedFuture() {
            EMSFldTableRowImpl.this.addPropertyChangeListener(this);
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean isCancelled() {
            return false;
        }

        /**
         * Done only when the current task is a FinishedTask, independently of the status that get
         * waits on.
         */
        public boolean isDone() {
            Task task = getCurrentTask();
            if (task instanceof FinishedTask) {
                return true;
            }
            return false;
        }

        /**
         * Returns true for FINISHED and false for ERROR, PAUSED or STOPPED, and waits on any other
         * status. Checking and waiting under the same lock that propertyChange takes to signal
         * keeps a status change between the check and the wait from being missed.
         */
        public Boolean get() throws InterruptedException, ExecutionException {
            mutex.lock();
            try {
                for (;;) {
                    switch (getStatus()) {
                        case FINISHED:
                            return true;
                        case ERROR:
                        case PAUSED:
                        case STOPPED:
                            return false;
                        default:
                            cndFinishTask.await();
                    }
                }
            } finally {
                mutex.unlock();
            }
        }

        public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // Waits in nanoseconds, reduced by what each wait used: a 2-second timeout starts at
            // 2,000,000,000, and a wake-up after 0.5 s leaves 1,500,000,000 for the next check.
            long remaining = unit.toNanos(timeout);
            mutex.lock();
            try {
                for (;;) {
                    switch( getStatus() ){
                        case FINISHED:
                            return true;
                        case ERROR:
                        case PAUSED:
                        case STOPPED:
                            return false;
                        default:
                            if (remaining <= 0) {
                                throw new TimeoutException();
                            }
                            remaining = cndFinishTask.awaitNanos(remaining);
                    }
                }
            } finally {
                mutex.unlock();
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // Only status changes wake the waiters, and each of them re-checks the status.
            if (PROP_STATUS.equals(evt.getPropertyName())) {
                mutex.lock();
                try {
                    cndFinishTask.signalAll();
                } finally {
                    mutex.unlock();
                }
            }
        }
    }
    /**
     * Контекст строки, разделяемый задачами обработки одного файла.
     * Ключи с префиксом {@link EMSTaskConstant#PROP_PREFIX} отображаются на свойства ресурса.
     */
    private class ContextImpl extends Context {

        @Override
        public void set(String key, Object value) {
            Object oldValue;
            // Prefixed keys lose the prefix and go to the resource properties, so their values
            // must be Strings or the cast throws; for example, key "!!Prop.x" sets property "x".
            if( key.startsWith(EMSTaskConstant.PROP_PREFIX) ){
                String k = key.substring(EMSTaskConstant.PROP_PREFIX.length());
                oldValue = getProperty(k);
                setProperty(k, (String) value);
            } else{
                oldValue = get(key);
                super.set(key, value);
            }
            // Every set fires an event named PROP_CTX_PREFIX plus the full key, prefix included,
            // such as "CTX.!!Prop.x".
            pclSupport.firePropertyChange(EMSTaskConstant.PROP_CTX_PREFIX + key, oldValue, value);
        }

        @Override
        public Object get(String key) {
            if( key.startsWith(EMSTaskConstant.PROP_PREFIX) ){
                String k = key.substring(EMSTaskConstant.PROP_PREFIX.length());
                return getProperty(k);
            }
            return super.get(key);
        }
    }

    private synchronized void  setTempProperty(String key, String value){
        Map<String, String> props = (Map<String, String>) propertiesUpdater.get(this);
        // The buffer is created only while no model is attached, and the compare-and-set keeps a
        // map that already exists.
        if (properties == null && resModel == null) {
            propertiesUpdater.compareAndSet(this, null, new HashMap<String, String>());
                props = (Map<String, String>) propertiesUpdater.get(this);
        }
        // With a model already attached there is no buffer, so the value goes straight to the
        // model through setProperty.
        if( props == null ){
            setProperty(key, value);
        } else{
            props.put(key, value);
        }
    }


    /**
     * Writes through the table model once a resource model exists, and into the buffer before
     * that.
     */
    private void setProperty(String key, String value) {
        if (resModel == null) {
            setTempProperty(key, value);
        } else {
            model.setProperty(resModel, key, value);
        }
    }





    /**
     * Reads the model first, then the buffer, and returns null when neither holds the key.
     */
    private String getProperty( String key) {
        if (resModel != null ) {
            return resModel.getProperty(key);
        }
        Map<String, String> props = this.properties;
        if (props != null) {
            return props.get(key);
        }
        return null;
    }

}
