/*
 * Keeps the table of rows for one EMS field model: a row for each resource already in the model,
 * built on first access, then rows for added files and copied resources. Any edit first calls
 * switchToMutableMode, which asks the subclass for a mutable model and replaces the held
 * reference, so callers must fetch the model again through getFldModel. Each row task gets its own
 * context holding the row, both models, a shared lazily created temporary folder and a procedure
 * that runs that switch. A use/unuse reference count frees rows, folder and subclass resources
 * when it drops to zero.
 */
package so.ems.cshared.model.task;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.cshared.model.AbstractEMSVDModel;
import so.ems.cshared.model.EMSFldModel;
import so.ems.cshared.model.EMSResModel;
import so.ems.cshared.model.task.download.DownloadTask;
import so.ems.cshared.model.task.download.InitDownloadTask;
import so.ems.cshared.model.task.download.VerifyDigestTask;
import so.ems.cshared.model.task.upload.InitUploadTask;
import so.ems.cshared.util.FileUtility;
import so.util.Context;
import so.util.concurrent.LazyInit;

public abstract class AbstractEMSFldTableModel implements EMSFldTableModel {

    private EMSFldModel emsFldModel;
    /**
     * Created only when a task first asks for the temporary folder, so free() can skip the disk
     * when no task needed it.
     */
    private final LazyInit<File> tmpFolder = new LazyInit<File>(new Callable<File>() {

        @Override
        public File call() {
            return FileUtility.getInstance().getFreeFile();
        }
    });
    /**
     * Put into each task context, so a task can force mutable mode and get back the replacement
     * model rather than the one it was created with.
     */
    private final Callable<EMSFldModel> switchToMutableModeInvoke = new Callable<EMSFldModel>() {

        @Override
        public EMSFldModel call() {
            switchToMutableMode();
            return emsFldModel;
        }
    };
    protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    protected final VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);
    private final List<EMSFldTableRow> rows = new ArrayList<EMSFldTableRow>();
    /**
     * Reference count of users, changed only through the updater below, which requires a volatile
     * int field with exactly this name.
     */
    private volatile int using = 0;
    private static final AtomicIntegerFieldUpdater<AbstractEMSFldTableModel> usingUpdate = AtomicIntegerFieldUpdater.newUpdater(AbstractEMSFldTableModel.class, "using");

    protected AbstractEMSFldTableModel(EMSFldModel emsFldModel) {
        this.emsFldModel = emsFldModel;
    }

    protected abstract AbstractEMSVDModel getVDModel();

    protected abstract EMSFldModel switchToMutableMode(EMSFldModel emsFldModel);

    protected abstract void setPropertyImpl(EMSResModel resModel, String key, String value);

    protected abstract void initFinishedCopyRows(EMSResModel sourceModel, EMSResModel targetModel);

    protected abstract void freeResource();

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        vetoableChangeSupport.addVetoableChangeListener(listener);
    }

    @Override
    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        vetoableChangeSupport.removeVetoableChangeListener(listener);
    }

    @Override
    public final void use(Object source) {
        usingUpdate.incrementAndGet(this);
    }

    @Override
    public final void unuse(Object source) {
        // Only the call that takes the count to zero runs free(); the source argument plays no
        // part in counting.
        if (usingUpdate.decrementAndGet(this) == 0) {
            free();
        }
    }

    @Override
    public boolean isUsing() {
        return using != 0;
    }

    /**
     * Frees each row, deletes the temporary folder with its contents, then lets the subclass
     * release its own resources last.
     */
    private void free() {
        for (EMSFldTableRow row : rows) {
            if (row == null) {
                continue;
            }

            EMSFldTableRowImpl rowImpl = (EMSFldTableRowImpl) row;
            rowImpl.free();
        }

        // Checked first so that freeing never creates a folder just to delete it.
        if (tmpFolder.isInited()) {
            try {
                File f = tmpFolder.get();
                if (f != null && f.isDirectory()) {
                    deleteFiles(f);
                }

                if (f != null && !f.delete()) {
                    f.deleteOnExit();
                }
            } catch (InterruptedException ex) {
            } catch (ExecutionException ex) {
                Logger.getLogger(AbstractEMSFldTableModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        freeResource();
    }

    /**
     * Deletes the tree below root depth first, so each directory is already empty when its own
     * delete is tried; root itself is left to the caller. listFiles gives null for a non-directory
     * or on an I/O error, which ends that branch.
     */
    private void deleteFiles(File root) {
        File[] listFiles = root.listFiles();
        if (listFiles == null) {
            return;
        }

        for (File file : listFiles) {
            if (file.isDirectory()) {
                deleteFiles(file);
            }

            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    boolean isMutableModel() {
        return emsFldModel.isMutableModel();
    }

    /**
     * Null values and values equal to the current one are skipped, so an unchanged map never
     * forces the switch to mutable mode.
     */
    void setProperties(EMSResModel resModel, Map<String, String> p) {
        for (Map.Entry<String, String> entry : p.entrySet()) {
            String old = resModel.getProperty(entry.getKey());
            if (entry.getValue() == null || entry.getValue().equals(old)) {
                continue;
            }
            setProperty(resModel, entry.getKey(), entry.getValue());
        }
    }

    void setProperty(EMSResModel resModel, String key, String value) {
        // Unlike setProperties, no comparison with the old value is made, so every call triggers
        // the switch.
        switchToMutableMode();
        setPropertyImpl(resModel, key, value);
    }

    @Override
    public void switchToMutableMode() {
        if (!emsFldModel.isMutableModel()) {
            emsFldModel = switchToMutableMode(emsFldModel);
        }
    }

    @Override
    public EMSFldModel getFldModel() {
        return emsFldModel;
    }

    @Override
    public Object getServerBinderName() {
        return getVDModel().getServerBinderName();
    }

    /**
     * Appends a DOWNLOAD row for each model resource not yet covered, taking the next resource
     * index from rows.size(). With 3 resources and no rows, indexes 0, 1 and 2 are added; once a
     * fourth row for a file exists, 4 < 3 fails and nothing more is added.
     */
    private void initLoadedRows() {
        MultimediaInfo multimediaInfo = emsFldModel.getMultimediaInfo();

        while (rows.size() < multimediaInfo.getResourceCount()) {
            EMSResModel resModel = emsFldModel.getResource(rows.size());
            EMSResourceInfo resourceInfo = resModel.getResourceInfo();

            EMSFldTableRowImpl row = new EMSFldTableRowImpl(this, null, resourceInfo.getFileName());

            row.setEMSResModel(resModel);
            Context ctx = row.getContext();
            ctx.set("File name", resourceInfo.getName());
            // AbstractResourceTask reads the size back from this exact key, spelling included.
            ctx.set("!FileLenght", resourceInfo.getSize());
            ctx.set("!MediaID", emsFldModel.getMediaId());
            row.setFileState(EMSFldTableRow.FileState.DOWNLOAD);

            rows.add(row);
        }
    }

    @Override
    public EMSFldTableRow createRow(File file) throws PropertyVetoException {
        initLoadedRows();
        EMSFldTableRowImpl row = new EMSFldTableRowImpl(this, file, file.getName());
        Context ctx = row.getContext();
        ctx.set("File name", file.getName());
        ctx.set("!FileLenght", file.length());
        ctx.set("!MediaID", emsFldModel.getMediaId());
        row.setFileState(EMSFldTableRow.FileState.UPLOAD);

        // A veto throws out of this method before the row is added, leaving the list and the
        // change event untouched.
        vetoableChangeSupport.fireVetoableChange("addFile", file, row);
        rows.add(row);
        propertyChangeSupport.firePropertyChange("addFile", file, row);

        return row;
    }

    /**
     * Adds a row for a resource, whose handling depends on a Boolean read from the thread context
     * under "CTX.InitCopiedRow" right after the row is stored there. Null clears the entry and
     * adds the row without a task; false attaches an init task that is not started; true also
     * copies finished data from a source model held in the thread context and starts the task
     * chain.
     */
    protected EMSFldTableRow createRow(EMSResourceInfo info, EMSResModel resModel, File file) {
        EMSFldTableRowImpl row = new EMSFldTableRowImpl(this, file, info.getFileName());
        Context ctx = row.getContext();
        ctx.set("File name", info.getFileName());
        ctx.set("!FileLenght", info.getSize());
        ctx.set("!MediaID", emsFldModel.getMediaId());

        row.setEMSResModel(resModel);

        Context.getThreadContext().setValue("CTX.InitCopiedRow", row);

        Boolean b = Context.getThreadContext().get("CTX.InitCopiedRow", Boolean.class);
        if (b == null) {
            Context.getThreadContext().set("CTX.InitCopiedRow", null);
        } else {
            final EMSResModel resModel1;
            Task initTask = createTask(row);
            row.setCurrentTask(initTask);

            if (b) {
                ctx = initTask.getContext();
                resModel1 = Context.getThreadContext().get(EMSResModel.class);
                // Cleared so a later copy on the same thread does not pick up this source model.
                Context.getThreadContext().set(EMSResModel.class, null);
                if (resModel1 != null) {
                    initFinishedCopyRows(resModel1, resModel);
                }

                // A resource that is not a download needs no transfer, so the row is marked
                // finished at once and this FinishedTask is the task started below.
                if (!resModel.isDownloadResource()) {
                    initTask = new FinishedTask(ctx);
                    row.setCurrentTask(initTask);
                    row.setProgress(100);
                    row.setStatus(Status.FINISHED);
                }

                // With a source model, an InitDownloadTask goes straight to digest verification
                // over 1 to 100; otherwise download covers 1 to 80 and verification 80 to 100. Any
                // other unfinished task marks the row finished, and a FinishedTask returns itself,
                // which ends the chain.
                ctx.set(TaskSequence.class, new TaskSequence() {

                    @Override
                    public Task next(Task current) {
                        Context ctx = current.getContext();
                        EMSFldTableRow row = ctx.get(EMSFldTableRow.class);

                        if (current instanceof InitDownloadTask && resModel1 != null) {
                            return new VerifyDigestTask(ctx, row, 1, 100);
                        } else if (current instanceof InitDownloadTask) {
                            return new DownloadTask(ctx, row, 1, 80);
                        } else if (current instanceof DownloadTask) {
                            return new VerifyDigestTask(ctx, row, 80, 100);
                        } else if (!(current instanceof FinishedTask)) {
                            row.setProgress(100);
                            row.setStatus(Status.FINISHED);

                            return new FinishedTask(ctx);
                        } else {
                            return current;
                        }
                    }

                    @Override
                    @SuppressWarnings("TypeMayBeWeakened")
                    public Task fail(Task current, String errorMessage, Throwable exception) {
                        // A failure keeps the current task rather than moving on.
                        return current;
                    }
                });

                initTask.start();
            }
        }

        // Unlike createRow(File), this addition cannot be vetoed and its event name is "addRowe".
        rows.add(row);
        propertyChangeSupport.firePropertyChange("addRowe", file, row);
        return row;
    }

    /**
     * Compares by reference, not equals; returns -1 when this exact instance is not among the
     * current model's resources.
     */
    private int indexOf(EMSResModel resModel) {
        MultimediaInfo multimediaInfo = emsFldModel.getMultimediaInfo();

        for (int i = 0; i < multimediaInfo.getResourceCount(); i++) {
            if (emsFldModel.getResource(i) == resModel) {
                return i;
            }
        }

        return -1;
    }

    @Override
    @SuppressWarnings("SAAA")
    public void remove(EMSFldTableRow row) {
        // Acts only when the row was in the list. A download resource found in the model forces
        // mutable mode; the row is freed, and the resource leaves the model only if the model is
        // mutable by then.
        if (rows.remove(row)) {
            EMSResModel resModel = row.getEMSResModel();
            if (resModel != null) {
                int index = indexOf(resModel);
                if (index != -1) {
                    if (resModel.isDownloadResource()) {
                        switchToMutableMode();
                    }

                    EMSFldTableRowImpl rowImpl = (EMSFldTableRowImpl) row;
                    rowImpl.free();
                    if (isMutableModel()) {
                        emsFldModel.removeResource(index);
                    }
                }
            }
            propertyChangeSupport.firePropertyChange("removeRow", row, null);
        }
    }

    @Override
    public EMSFldTableRow get(int pos) {
        // Model resources are materialized before any lookup, so loaded resources take the lowest
        // indexes.
        initLoadedRows();

        return rows.get(pos);
    }

    @Override
    public int size() {
        initLoadedRows();
        return rows.size();
    }

    @SuppressWarnings("LocalVariableHidesMemberVariable")
    Task createTask(EMSFldTableRowImpl row) {
        EMSResModel emsResModel = row.getEMSResModel();
        Context ctx = new Context();
        ctx.setLazyInit("TemporaryFolder", tmpFolder);
        ctx.set(EMSFldTableRow.class, row);
        ctx.set(EMSResModel.class, emsResModel);
        ctx.set(EMSFldModel.class, emsFldModel);
        ctx.setProcedure("EMSFileListControler.switchToMutableMode", switchToMutableModeInvoke);

        if (emsResModel != null && emsResModel.isDownloadResource()) {
            row.setFileState(EMSFldTableRow.FileState.DOWNLOAD);
            return new InitDownloadTask(ctx, row);
        } else {
            row.setFileState(EMSFldTableRow.FileState.UPLOAD);
            return new InitUploadTask(ctx, row);
        }
    }
}
