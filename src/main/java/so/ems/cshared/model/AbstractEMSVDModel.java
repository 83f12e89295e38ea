/*
 * Keeps the EMS multimedia field models and table models of one document, keyed by media id, and
 * checks before a commit that no upload resource is left unstarted, stopped, paused or still
 * uploading. Items begin read-only for a server media id. When edited, each is replaced by a local
 * mutable copy under a newly reserved id. Server calls go through a cached transaction id, with a
 * short retry while the server is temporarily out. Upload entries drive a counter, guarded by the
 * multimedias lock, that blocks the document's final action while any upload runs. FinalVerifyRule
 * runs dialog-driven actions that share a per-thread list of handled rows and may consume the
 * commit event.
 */
package so.ems.cshared.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.AbstractMultimediaInfo;
import so.ems.EMSDigitSignature;
import so.ems.EMSResourceInfo;
import so.ems.EMSResourceInfoImpl;
import so.ems.MultimediaInfo;
import so.ems.MutableEMSResourceInfo;
import so.ems.MutableMultimediaInfo;
import so.ems.VTId;
import so.ems.convertor.EMSTypeConvertor;
import so.ems.cshared.model.task.AbstractEMSFldTableModel;
import so.ems.cshared.model.task.EMSFldTableModel;
import so.ems.cshared.model.task.EMSFldTableRow;
import so.ems.cshared.model.task.Status;
import so.ems.cshared.transporter.EMSClientTransaction;
import so.ems.cshared.transporter.EMSClientTransporter;
import so.ems.cshared.transporter.EMSResourceTransporterListener;
import so.ems.cshared.transporter.EMSResourceUploader;
import so.ems.impl.TransactionVTId;
import so.ems.impl.ViewVTId;
import so.i18n.IntlMessageFormat;
import so.i18n.IntlObj;
import so.kernel.core.Data;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;
import so.kernel.core.Rule;
import so.kernel.core.Transaction;
import so.kernel.core.ViewVersionId;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.util.Context;
import so.util.concurrent.LazyInit;

public abstract class AbstractEMSVDModel
{
    /**
     * Source of the transaction or view version id, and the owner of the rules registered in init.
     */
    private final Document document;
    /**
     * Items keyed by media id; its monitor also guards the uploading counter, so the map and the
     * counter share one lock.
     */
    private final Map<Number, EMSItemInfo> multimedias = new HashMap<Number, EMSItemInfo>();
    /**
     * Cached id resolved lazily by getVTId; free resets it to null so the next call resolves it
     * again.
     */
    private VTId transaction;
    /**
     * Number of upload entries currently holding the final-action block; only changed inside the
     * multimedias lock.
     */
    private int uploading = 0;

    protected AbstractEMSVDModel(Document document)
    {
        this.document = document;
    }

    /**
     * Hook that resolves an id to a client transaction through the EMSClientTransporter singleton;
     * getEMSTransaction wraps it with retries.
     */
    protected EMSClientTransaction getTransaction(VTId id) throws
            RemoteException, ServerTemporaryOutException
    {
        return EMSClientTransporter.getInstance().getTransaction(id);
    }

    /**
     * Gate checked by free before the server transaction is released.
     */
    protected abstract boolean canFree();

    /**
     * Called when the uploading counter goes from 0 to 1, so it runs once per batch of concurrent
     * uploads.
     */
    protected abstract void blockVDFinalAction();

    /**
     * Called when the uploading counter drops back to 0.
     */
    protected abstract void unblockVDFinalAction();

    /**
     * Factory used by FinalVerifyRule for the unstarted, stopped and paused checks.
     */
    protected abstract FVAction createStartFVAction(String actionButton,
            String messagePattern, Operation finalAction,
            Status... status);

    /**
     * Factory used by FinalVerifyRule for the check on rows still starting or uploading.
     */
    protected abstract FVAction createUploadingFVAction(String actionButton,
            String messagePattern, Operation finalAction,
            Status... status);

    //---------------------------------PROTECTED-------------------------------------------
    protected void init(Document doc)
    {
        // FinalVerifyRule is the rule that can consume a commit; the priority number is passed to
        // addRule unchanged.
        doc.addRule(new FinalVerifyRule(), 49);
        // OperationDoneRule prunes rows that never became finished uploads.
        doc.addRule(new OperationDoneRule(), 82);
    }

    private void free()
    {
        // Does nothing when no id has been resolved yet or the subclass refuses, so the cached id
        // survives until a later successful free.
        if(transaction != null && canFree())
        {
            try
            {
                // Can itself retry and then throw RemoteException; in that case the id stays
                // cached and the error is only logged.
                EMSClientTransaction tran = getEMSTransaction();
                tran.freeTransaction();
                transaction = null;
            }
            catch(RemoteException ex)
            {
                Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void uploadingStarted()
    {
        synchronized(multimedias)
        {
            // Post-increment compares the old value. Two uploads give 0 to 1, which blocks, then 1
            // to 2, which does nothing.
            if(uploading++ == 0)
            {
                blockVDFinalAction();
            }
        }
    }

    private void uploadingFinished()
    {
        synchronized(multimedias)
        {
            // Pre-decrement compares the new value. Finishing the two uploads gives 2 to 1, then 1
            // to 0, which unblocks once.
            if(--uploading == 0)
            {
                unblockVDFinalAction();
            }
        }
    }

    /**
     * Looks up the item for id. With create set, a missing item is made as a read-only item and
     * stored, so repeated calls return the same item.
     */
    private EMSItemInfo get(final Number id, final boolean create)
    {
        synchronized(multimedias)
        {
            EMSItemInfo item = multimedias.get(id);
            if(item == null && create)
            {
                item = new EMSItemInfo(id);
                multimedias.put(id, item);
            }
            return item;
        }
    }

    /**
     * Makes a local, mutable item that copies from old, which may be null. An id already present
     * is treated as a server error.
     */
    private EMSItemInfo create(Number id, EMSItemInfo old)
    {
        synchronized(multimedias)
        {
            EMSItemInfo item = multimedias.get(id);
            if(item == null)
            {
                item = new EMSItemInfo(id, old);
                multimedias.put(id, item);
                return item;
            }
        }
        // Reached only when an item already existed, so an id is never mapped twice.
        throw new IllegalStateException(
                "The server creates media id that exists in this model!");
    }

    /**
     * Moves an item to a new id. The new local item is created before the old entry is dropped,
     * and both steps hold the same reentrant lock. If nid equals id, create throws and nothing is
     * removed.
     */
    private EMSItemInfo replace(Number id, Number nid, EMSItemInfo old)
    {
        synchronized(multimedias)
        {
            EMSItemInfo rval = create(nid, old);
            multimedias.remove(id);
            return rval;
        }
    }

    /**
     * Returns null when the document has no "VID" data or its content is not a ViewVersionId.
     */
    private VTId createViewVTId(Document document)
    {
        Data data = document.getData("VID");
        if(data != null)
        {
            Object content = data.getContent();
            if(content instanceof ViewVersionId)
            {
                return new ViewVTId((ViewVersionId) content);
            }
        }
        return null;
    }

    /**
     * A document transaction takes precedence over a view version id. If neither exists, null is
     * returned and not cached, so the lookup is retried on the next call.
     */
    private VTId getVTId()
    {
        if(transaction == null)
        {
            Transaction tr = document.getTransaction();
            if(tr != null)
            {
                transaction = new TransactionVTId(tr);
            }
            else
            {
                transaction = createViewVTId(document);
            }
        }
        return transaction;
    }

    /* retries a few times while the server is temporarily out */
    private EMSClientTransaction getEMSTransaction() throws RemoteException
    {
        // Counts down from 5 and throws only when a failure occurs at 0. That gives six attempts
        // with five pauses of 500 ms, about 2.5 seconds in all.
        int i = 5;
        while(true)
        {
            try
            {
                VTId tran = getVTId();
                // The id is resolved on every attempt, so an id that becomes available during the
                // retries is picked up.
                return getTransaction(tran);
            }
            catch(ServerTemporaryOutException ex)
            {
                if(i == 0)
                {
                    throw new RemoteException("Timeout", ex);
                }
                Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex);
                try
                {
                    // An interrupt during the pause is logged and the loop keeps retrying.
                    Thread.sleep(500);
                }
                catch(InterruptedException ex1)
                {
                    Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
            i--;
        }
    }

    /* ----------------------------------PUBLIC METHODS--------------------------------------------------- */
    public Object getServerBinderName()
    {
        return document.getTransaction().getBinderName();
    }

    /**
     * Creates a read-only item on first request, so callers always get a model for any media id.
     */
    public EMSFldModel getFldModel(Number id)
    {
        EMSItemInfo item = get(id, true);
        return item.getModel();
    }

    public EMSFldTableModel getFldTableModel(Number id)
    {
        EMSItemInfo item = get(id, true);
        return item.getTableModel();
    }
    /**
     * Keyed by object identity, not equals, so two equal but distinct Data objects reserve
     * separate ids.
     */
    private final Map<Data, LazyInit<Number>> reservedNew =
            new IdentityHashMap<Data, LazyInit<Number>>();

    /**
     * Gives each Data one LazyInit holder whose callable reserves a media id on the server. The
     * map lock covers only lookup and insert, so the server call in get runs outside it. Repeated
     * calls for the same Data share the holder.
     */
    private Number getReservedMediaId(Data data) throws InterruptedException,
            ExecutionException
    {
        LazyInit<Number> rval;
        synchronized(reservedNew)
        {
            rval = reservedNew.get(data);
            if(rval == null)
            {
                rval = new LazyInit<Number>(new Callable<Number>()
                {
                    @Override
                    public Number call() throws RemoteException
                    {
                        return getEMSTransaction().reserveMediaId();
                    }
                });
                reservedNew.put(data, rval);
            }
        }
        return rval.get();
    }

    /**
     * Convenience overload that reads the content from data itself.
     */
    public EMSFldTableModel getFieldTableModel(Data data,
            EMSTypeConvertor convertor)
    {
        return getFieldTableModel(data, data.getContent(), convertor);
    }

    /**
     * Chooses the table model by content. Null content gets a newly reserved local item. A
     * MultimediaInfo uses its own media id. Anything else is converted by the convertor, and a
     * null result also falls back to a reserved local item.
     */
    public EMSFldTableModel getFieldTableModel(Data data, Object content,
            EMSTypeConvertor convertor)
    {
        if(content == null)
        {
            return createFldTableModel(data);
        }
        if(content instanceof MultimediaInfo)
        {
            return getFldTableModel(((MultimediaInfo) content).getMediaId());
        }

        Number mediaID = convertor.convertToNumber(content);
        return mediaID == null ? createFldTableModel(data)
                : getFldTableModel(mediaID);
    }

    /**
     * Reuses the item already stored under the reserved id, so repeated calls for the same Data
     * share one table model. Otherwise it creates a local item with no source. Any failure,
     * including reservation errors, is logged and rethrown as IllegalStateException.
     */
    public EMSFldTableModel createFldTableModel(Data data)
    {
        try
        {
            Number id = getReservedMediaId(data);
            EMSItemInfo item;
            synchronized(multimedias)
            {
                item = multimedias.get(id);
                if(item == null)
                {
                    // The lookup and the create share the lock, so the duplicate check in create
                    // cannot fail here.
                    item = create(id, null);
                }
            }
            return item.getTableModel();
        }
        catch(Exception ex)
        {
            Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException("Cannot reserve media id.", ex);
        }
    }

    /**
     * Requires that model is the exact instance stored under its media id. A local item is
     * returned as is. A read-only item is replaced by a local copy under a new server-reserved id,
     * and the new mutable model is returned.
     */
    private EMSFldModel mutableModel(EMSFldModel model)
    {
        Number id = model.getMediaId();
        EMSItemInfo item = get(id, false);
        if(item == null)
        {
            throw new IllegalStateException("Cannot find model with media " + id);
        }
        if(item.getModel() != model)
        {
            throw new IllegalStateException(
                    "Given field model is not from this model. Id of model is " + id);
        }
        if(item.localInfo)
        {
            return model;
        }
        try
        {
            Number nid = getEMSTransaction().reserveMediaId();
            // The new item takes the old item's table model, so table users keep the same table
            // object after the switch.
            item = replace(id, nid, item);
            return item.getModel();
        }
        catch(RemoteException ex)
        {
            Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException("Cannot reserve media id.", ex);
        }
    }

    /**
     * Asks the server to copy a resource named by a String source and returns the new resource id.
     * Remote failures are logged and give null, which callers treat as "no copy".
     */
    public Number copyResource(Object sourceName, EMSResourceInfo info)
    {
        if(!(sourceName instanceof String))
        {
            throw new IllegalArgumentException("Paramether sourceName type is \""
                    + sourceName.getClass() + "\", type String expected.");
        }
        try
        {
            return getEMSTransaction().copyResource((String) sourceName, info);
        }
        catch(RemoteException ex)
        {
            Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    //---------------------------------------PRIVATE---------------------------------------------------------
    private class EMSItemInfo extends EMSFldData
    {
        /**
         * Mutable for local items, read-only otherwise; chosen by the constructor.
         */
        private final AbstractEMSFldModel model;
        /**
         * Shared with the previous item when built by replace, so the table model keeps its
         * identity across id changes.
         */
        private final EMSFldTableModel tableModel;
        /**
         * True only for items built by the two-argument constructor; only these accept new
         * resources.
         */
        private final boolean localInfo;
        /**
         * Snapshot of the resources taken at construction, used by isModified; null for read-only
         * items.
         */
        private final MultimediaInfo originalInfo;

        @Override
        protected EMSClientTransaction getEMSTransaction() throws
                RemoteException
        {
            return AbstractEMSVDModel.this.getEMSTransaction();
        }

        /**
         * A resource without an id is not on the server yet and becomes an upload entry; one with
         * an id becomes a download entry.
         */
        @Override
        protected EMSResData createResourceData(EMSResourceInfo info)
        {
            Number id = info.getId();
            if(id == null)
            {
                return new UploadResDataImpl(info);
            }
            return new DownloadResDataImpl(info);
        }

        /**
         * Returns null for read-only items, so resources can only be added after the switch to a
         * local item. The info is also appended to the multimedia info, which must be a
         * MutableMultimediaInfo.
         */
        @Override
        protected EMSResData createNewResourceData(MultimediaInfo multimediaInfo, EMSResourceInfo info)
        {
            if(!localInfo)
            {
                return null;
            }
            EMSResData resData = createResourceData(info);
            ((MutableMultimediaInfo) multimediaInfo).addResource(info);
            return resData;
        }

        /**
         * Like the two-argument form, but uploadResource forces an upload entry even when the
         * resource already has an id. Upload entries built here get a CopyTransporter because
         * their data was copied on the server.
         */
        @Override
        protected EMSResData createNewResourceData(MultimediaInfo multimediaInfo, 
                EMSResourceInfo info, boolean uploadResource)
        {
            if(!localInfo)
            {
                return null;
            }
            Number id = info.getId();
            EMSResData resData;
            if(id == null || uploadResource)
            {
                resData = new UploadResDataImpl(info);
                UploadResModel model = ((UploadResModel) resData.getModel());
                model.initCopyTransporter(new CopyTransporter());
            }
            else
            {
                resData = new DownloadResDataImpl(info);
            }
             ((MutableMultimediaInfo) multimediaInfo).addResource(info);           
            return resData;
        }

        /**
         * Read-only item for an existing server media id: no snapshot, and a table model of its
         * own.
         */
        EMSItemInfo(Number id)
        {
            super(id);
            localInfo = false;
            model = new UnmutableEMSFldModel(this, id);
            tableModel = new FldTableModel(model);
            originalInfo = null;
        }

        /**
         * Local item. super(id, src) takes over src's data, and the resource list is copied entry
         * by entry into a snapshot, so later edits can be compared with it.
         */
        EMSItemInfo(Number id, EMSItemInfo src)
        {
            super(id, src);
            localInfo = true;
            model = new MutableEMSFldModel(this, id);
            tableModel = src != null ? src.tableModel : new FldTableModel(model);
            MultimediaInfo mi = getMultimediaInfo();
            List<EMSResourceInfo> resourceInfos = new ArrayList<EMSResourceInfo>();
            Iterator<EMSResourceInfo> it = mi.getResources();
            while(it.hasNext())
            {
                resourceInfos.add(new EMSResourceInfoImpl(it.next()));
            }
            originalInfo = AbstractMultimediaInfo.getUnmutableInstance(
                    mi.getMediaId(), resourceInfos);
        }

        @Override
        protected boolean isModified()
        {
            // Read-only items never report changes.
            if(!(model instanceof MutableEMSFldModel))
            {
                return false;
            }
            return isResourcesModified(originalInfo);
        }

        public EMSFldModel getModel()
        {
            return model;
        }

        public EMSFldTableModel getTableModel()
        {
            return tableModel;
        }

        /**
         * Download entry whose transaction and multimedia info come from the enclosing item and
         * model.
         */
        private class DownloadResDataImpl extends DownloadResData
        {
            DownloadResDataImpl(EMSResourceInfo info)
            {
                super(info);
            }

            @Override
            protected EMSClientTransaction getTransaction() throws
                    RemoteException
            {
                return AbstractEMSVDModel.this.getEMSTransaction();
            }

            @Override
            protected MultimediaInfo getMultimediaInfo()
            {
                return model.getMultimediaInfo();
            }

            /**
             * Reads the info through the model's field data, as opposed to getMultimediaInfo,
             * which asks the model directly.
             */
            @Override
            protected MultimediaInfo getRealMultimediaInfo()
            {
                return model.getEMSFldData().getMultimediaInfo();
            }

            @Override
            protected boolean isModified()
            {
                DownloadResModel resModel = getModel();
                return resModel.isModified();
            }
        }

        /**
         * Upload entry that takes part in the shared uploading counter at most once.
         */
        private class UploadResDataImpl extends UploadResData
        {
            /**
             * True while this entry holds one unit of the counter. The compare-and-set calls below
             * make repeated start or finish signals count once.
             */
            private final AtomicBoolean blocked = new AtomicBoolean(false);

            UploadResDataImpl(EMSResourceInfo info)
            {
                super(info);
            }

            @Override
            protected EMSClientTransaction getTransaction() throws
                    RemoteException
            {
                return AbstractEMSVDModel.this.getEMSTransaction();
            }

            @Override
            protected MultimediaInfo getMultimediaInfo()
            {
                return model.getMultimediaInfo();
            }

            @Override
            protected MultimediaInfo getRealMultimediaInfo()
            {
                return model.getEMSFldData().getMultimediaInfo();
            }

            @Override
            void uploadingStarted()
            {
                // Only the false-to-true transition increments the counter. A second start without
                // a finish is ignored.
                if(blocked.compareAndSet(false, true))
                {
                    AbstractEMSVDModel.this.uploadingStarted();
                }
            }

            @Override
            void uploadingFinished()
            {
                // Only an entry that holds the block releases it, so a finish without a start
                // cannot drive the counter below its real value.
                if(blocked.compareAndSet(true, false))
                {
                    AbstractEMSVDModel.this.uploadingFinished();
                }
            }

            /**
             * Releases any held block before the base cleanup, so a freed upload cannot keep the
             * final action blocked.
             */
            @Override
            void free()
            {
                uploadingFinished();
                super.free();
            }

            @Override
            protected boolean isModified()
            {
                return getModel().isFinished();
            }
        }
    }

    /**
     * Table model bound to this object. It switches to mutable mode through mutableModel and
     * creates server-side copies through copyResource.
     */
    private class FldTableModel extends AbstractEMSFldTableModel
    {
        FldTableModel(EMSFldModel emsFldModel)
        {
            super(emsFldModel);
        }

        @Override
        protected AbstractEMSVDModel getVDModel()
        {
            return AbstractEMSVDModel.this;
        }

        @Override
        protected EMSFldModel switchToMutableMode(EMSFldModel emsFldModel)
        {
            return AbstractEMSVDModel.this.mutableModel(emsFldModel);
        }

        /**
         * Copies a resource on the server, switches the field to a local item, and then builds a
         * new resource entry with the returned id and the source's hashes, signature and
         * properties. Returns null when the server copy fails. The mode switch happens first, so
         * the media id read below is the new local one.
         */
        @Override
        public EMSFldTableRow copyResource(Object sourceId, EMSResourceInfo info, File file)
        {
            Number id = AbstractEMSVDModel.this.copyResource(sourceId, info);
            if(id == null)
            {
                return null;
            }
            switchToMutableMode();
            MutableEMSResourceInfo resourceInfo = new MutableEMSResourceInfo(id,
                    info.getName(), info.getSize(), info.getMimeTypes(),
                    info.getFileName());
            Iterator<String> it = info.getSupportedHashSum();
            while(it.hasNext())
            {
                String hashKey = it.next();
                resourceInfo.addHashSum(hashKey, info.getHashSum(hashKey));
            }
            resourceInfo.setDigitSignature(info.getDigitSignature());
            for(Map.Entry<String, String> entry : info.getProperties().entrySet())
            {
                resourceInfo.setProperty(entry.getKey(), entry.getValue());
            }
            EMSFldModel fldModel = getFldModel();
            Number mediaId = fldModel.getMediaId();
            EMSItemInfo data = AbstractEMSVDModel.this.get(mediaId, false);
            // An EMSResModel in the thread context that is not a download resource means the
            // source was itself an upload. The copy is then created as an already finished upload
            // entry rather than as a download.
            EMSResModel srcModel = Context.getThreadContext().get(EMSResModel.class);
            boolean uploadResource = srcModel != null && !srcModel.isDownloadResource();
            EMSResModel emsResModel = data.createResource(resourceInfo, uploadResource);
            return createRow(resourceInfo, emsResModel, file);
        }

        /**
         * A copied download reuses the source's local file. The destination must then be a
         * DownloadResModel, or the cast fails.
         */
        @Override
        protected void initFinishedCopyRows(EMSResModel srcResModel, EMSResModel destResModel)
        {
            if(srcResModel instanceof DownloadResModel)
            {
                File file = srcResModel.getFile();
                DownloadResModel d = (DownloadResModel) destResModel;
                d.setFileImpl(file);
            }
        }

        @Override
        protected void setPropertyImpl(EMSResModel resModel,
                String key, String value)
        {
            AbstractEMSFldModel fldModel = (AbstractEMSFldModel) getFldModel();
            fldModel.setProperty(resModel, key, value);
        }

        @Override
        protected void freeResource()
        {
        }

        /**
         * Fires "Facet.UpdateData" from false to true. FinalVerifyRule calls it for every table
         * once no check consumed the commit.
         */
        private void updateData()
        {
            propertyChangeSupport.firePropertyChange(
                    "Facet.UpdateData", Boolean.FALSE, Boolean.TRUE);
        }
    }

    /**
     * Releases the server transaction through free when applied.
     */
    protected class CloseDocument extends Rule
    {
        protected void apply()
        {
            free();
        }

    }

    /**
     * Removes rows that have no resource model and upload rows that have not finished. Each table
     * is walked backwards, so a removal does not shift rows not yet visited. With size 3, the
     * indexes are 2, 1, 0.
     */
    private class OperationDoneRule extends Rule
    {
        protected void apply()
        {
            for(EMSItemInfo emsItemInfo : multimedias.values())
            {
                FldTableModel tableModel = (FldTableModel) emsItemInfo.tableModel;
                for(int i = tableModel.size(); 0 < i--;)
                {
                    EMSFldTableRow row = emsItemInfo.tableModel.get(i);
                    if((row.getEMSResModel() == null
                            || (!row.getEMSResModel().isDownloadResource() && !row.getEMSResModel().isFinished())))
                    {
                        tableModel.remove(row);
                    }
                }
            }
        }
    }

    /**
     * Uploader attached to entries whose data the server has already copied. It reports the
     * transfer as finished, with zero speed and no error, and ignores listeners.
     */
    private static class CopyTransporter implements EMSResourceUploader
    {
        @Override
        public Number getResourceId()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public EMSDigitSignature getSignature()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean isFinished()
        {
            return true;
        }

        @Override
        public double getAverageSpeed()
        {
            return 0.0;
        }

        @Override
        public double getCurrentSpeed()
        {
            return 0.0;
        }

        @Override
        public String getError()
        {
            return null;
        }

        @Override
        public void addListener(EMSResourceTransporterListener<EMSResourceUploader> listener)
        {
        }

        @Override
        public void removeListener(EMSResourceTransporterListener<EMSResourceUploader> listener)
        {
        }

        @Override
        public int getTransportedBytes()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void stop()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void close()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public int resume() throws IOException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void destroy()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Passed as showDialog to every check in FinalVerifyRule; when false, pending rows consume the
     * commit without asking.
     */
    private static boolean SHOW_DIALOG = true;
    private static final String FVA_TITLE = "EMS Component";
    /**
     * Thread-context key of the list of rows already claimed by earlier checks in the same
     * FinalVerifyRule run.
     */
    private static final String CTX_FV_ACTIONS_USED = "EMSVDModel.FVActions.used";

    protected interface FVAction
    {
        /**
         * Returns true when the pending commit must be stopped (FinalVerifyRule then consumes the
         * event), and false when it may go on.
         */
        boolean check(boolean showDialog);
    }

    protected abstract class AbstractFVAction implements FVAction
    {
        private final Status[] status;

        AbstractFVAction(Status... status)
        {
            this.status = status;
        }

        protected abstract String createMessage(List<EMSFldTableRow> rows);

        protected abstract String getActionButton();

        protected abstract boolean action(List<EMSFldTableRow> rows);

        protected abstract Object getUIObject(String text);

        protected abstract int showDialog(List<EMSFldTableRow> rows,
                String message, String title, Object[] options);

        /**
         * Rows without a resource model count as uploads, as does any resource that is not a
         * download.
         */
        private boolean isResourceForUpload(EMSFldTableRow row)
        {
            if(row.getEMSResModel() == null)
            {
                return true;
            }
            return !row.getEMSResModel().isDownloadResource();
        }

        /**
         * Compares by identity against each given status; an empty list matches nothing.
         */
        private boolean isStatus(EMSFldTableRow row, Status... status)
        {
            Status rowStatus = row.getStatus();
            for(Status s : status)
            {
                if(s == rowStatus)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Identity search, so a row is excluded only when that very object was already claimed.
         */
        private boolean inUsed(List<EMSFldTableRow> used, EMSFldTableRow row)
        {
            for(EMSFldTableRow emsFldTableRow : used)
            {
                if(emsFldTableRow == row)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Collects upload rows in any of the given statuses from tables that are in use, skipping
         * rows claimed by an earlier check. It then claims the rows it returns. It needs the list
         * set by FinalVerifyRule in the thread context. With no statuses it returns an empty list
         * and claims nothing.
         */
        private List<EMSFldTableRow> getRows(Status... status)
        {
            if(status.length == 0)
            {
                return Collections.emptyList();
            }
            List<EMSFldTableRow> used = Context.getThreadContext().get(CTX_FV_ACTIONS_USED,
                    List.class);
            List<EMSFldTableRow> v = new ArrayList<EMSFldTableRow>();
            for(EMSItemInfo emsItemInfo : multimedias.values())
            {
                FldTableModel tableModel = (FldTableModel) emsItemInfo.tableModel;
                if(!tableModel.isUsing())
                {
                    continue;
                }
                for(int i = 0; i < tableModel.size(); i++)
                {
                    EMSFldTableRow row = tableModel.get(i);
                    if(isResourceForUpload(row)
                            && isStatus(row, status)
                            && !inUsed(used, row))
                    {
                        v.add(row);
                    }
                }
            }
            used.addAll(v);
            return v;
        }

        protected boolean skipAction(List<EMSFldTableRow> rows)
        {
            return false;
        }

        /**
         * Dialog options by index: 0 Cancel, 1 Skip, 2 the action button. processResult relies on
         * this order.
         */
        protected Object[] getOptions(List<EMSFldTableRow> rows)
        {
            return new Object[]{
                        getUIObject(lngDesktop("Cancel")),
                        getUIObject(lngDesktop("Skip")),
                        getActionButton()
                    };
        }

        /**
         * Index 1 runs skipAction and index 2 runs action. Cancel, and any other value such as a
         * closed dialog, returns true and stops the commit.
         */
        protected boolean processResult(List<EMSFldTableRow> rows, int result)
        {
            if(result == 1)
            {
                return skipAction(rows);
            }
            if(result == 2)
            {
                return action(rows);
            }
            return true;
        }

        /**
         * No matching rows lets the commit go on. With rows but no dialog, the commit is stopped.
         * Otherwise the user's choice decides.
         */
        public boolean check(boolean showDialog)
        {
            List<EMSFldTableRow> rows = getRows(status);
            if(rows.isEmpty())
            {
                return false;
            }
            if(!showDialog)
            {
                return true;
            }
            String title = FVA_TITLE;
            String message = createMessage(rows);
            Object[] options = getOptions(rows);
            int result = showDialog(rows, message, title, options);
            return processResult(rows, result);
        }

    }

    /**
     * Action that offers to start the given rows and can then track their progress in a second
     * dialog. It listens to row "progress" events to update the bar.
     */
    protected abstract class AbstractStartFVAction
            extends AbstractFVAction
            implements PropertyChangeListener
    {
        protected final String messagePattern;
        protected final String actionButton;
        protected final Operation finalAction;
        /**
         * Rows handed to action; closableDialog and computeProgress average over them.
         */
        protected List<EMSFldTableRow> rows;

        protected AbstractStartFVAction(String actionButton,
                String messagePattern, Operation finalAction, Status... status)
        {
            super(status);
            this.finalAction = finalAction;
            this.actionButton = actionButton;
            this.messagePattern = messagePattern;
        }

        protected abstract void setProgerss(int progress, String text);

        protected abstract void doClick(Object button);

        protected abstract void setEnabled(Object button, boolean enabled);

        protected abstract Thread startTaks(Runnable task);

        protected abstract int showOptionDialog(Object message, String title,
                Object[] options);

        protected abstract Object createProgress(int minimum, int maximum);

        /**
         * Fills the pattern with the row count. With 3 rows, the choice pattern selects the plural
         * forms.
         */
        @Override
        protected String createMessage(List<EMSFldTableRow> rows)
        {
            return IntlMessageFormat.createMessage("EMS", messagePattern,
                    new Object[]{rows.size()});
        }

        @Override
        protected String getActionButton()
        {
            return actionButton;
        }

        /**
         * With no final action there is no commit to cancel, so Cancel is dropped and the options
         * become Skip, then the action button.
         */
        @Override
        protected Object[] getOptions(List<EMSFldTableRow> rows)
        {
            if(finalAction != null)
            {
                return super.getOptions(rows);
            }
            Object[] rval = super.getOptions(rows);
            Object[] trimmed = new Object[rval.length - 1];
            System.arraycopy(rval, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }

        /**
         * Shifts indexes back to the parent's layout when Cancel was dropped. A closed dialog (-1)
         * or Skip (0) becomes 1, which means skip. The action button (1) becomes 2.
         */
        @Override
        protected boolean processResult(List<EMSFldTableRow> rows, int result)
        {
            if(finalAction == null)
            {
                if(result < 0)
                {
                    result = 0;
                }
                result++;
            }
            return super.processResult(rows, result);
        }

        /**
         * Shows a dialog while a watcher thread waits for the futures. When all are done, the
         * watcher clicks cancelButton if any future returned false or failed, and otherwise
         * enables and clicks finishButton. The closing flag ensures that only one side acts:
         * either the watcher clicks, or the dialog side interrupts the watcher. The method returns
         * only after the watcher has ended, so no click arrives later. Returns the dialog's
         * result.
         */
        protected int closableDialog(final List<Future<Boolean>> startedFuture,
                Object message, String title, Object[] options,
                int finishButton, int cancelButton, boolean applyProgress)
        {
            if(applyProgress)
            {
                int c = 0;
                for(EMSFldTableRow row : rows)
                {
                    c += row.getProgress();
                }
                // Average progress of the rows. With values 40, 60 and 80 it gives 180 / 3 = 60,
                // shown as "60 %". Requires rows to be set and non-empty when applyProgress is
                // true.
                int p = c / rows.size();
                setProgerss(p, Integer.toString(p) + " %");
                for(EMSFldTableRow row : rows)
                {
                    row.addPropertyChangeListener(this);
                }
            }
            final Object cancelFV = options[cancelButton];
            final Object finish = options[finishButton];
            final CountDownLatch closed = new CountDownLatch(1);
            final CountDownLatch threadClosed = new CountDownLatch(1);
            final AtomicBoolean closing = new AtomicBoolean(false);
            Runnable task = new Runnable()
            {
                private boolean isFinished()
                {
                    for(Future<Boolean> future : startedFuture)
                    {
                        if(!future.isDone())
                        {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public void run()
                {
                    try
                    {
                        while(true)
                        {
                            if(isFinished())
                            {
                                boolean cancel = false;
                                for(Future<Boolean> future : startedFuture)
                                {
                                    try
                                    {
                                        if(!future.get())
                                        {
                                            cancel = true;
                                            break;
                                        }
                                    }
                                    catch(ExecutionException ex)
                                    {
                                        Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex);
                                        cancel = true;
                                        break;
                                    }
                                }
                                if(closing.compareAndSet(false, true))
                                {
                                    if(cancel)
                                    {
                                        doClick(cancelFV);
                                    }
                                    else
                                    {
                                        setEnabled(finish, true);
                                        doClick(finish);
                                    }
                                }
                                break;
                            }
                            // Stops once the dialog has closed. The 1 ms wait is a quick check of
                            // the latch.
                            if(closed.await(1, TimeUnit.MILLISECONDS))
                            {
                                break;
                            }
                            for(Future<Boolean> future : startedFuture)
                            {
                                try
                                {
                                    // Waits up to 200 ms per future between checks; timeouts and
                                    // failures only repeat the loop.
                                    future.get(200, TimeUnit.MILLISECONDS);
                                }
                                catch(ExecutionException ex)
                                {
                                    Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                catch(TimeoutException ex)
                                {
                                }
                            }
                        }
                    }
                    catch(InterruptedException ex)
                    {
                    }
                    finally
                    {
                        threadClosed.countDown();
                    }
                }
            };
            Thread t = startTaks(task);
            try
            {
                int result = showOptionDialog(message, title, options);
                // Fails when the watcher already claimed closing while clicking; then the watcher
                // is left to finish its break on its own.
                boolean canInterrupt = closing.compareAndSet(false, true);
                closed.countDown();
                if(canInterrupt)
                {
                    t.interrupt();
                }
                try
                {
                    // Waits for the watcher to stop, so no button click is sent after this method
                    // returns.
                    threadClosed.await();
                }
                catch(InterruptedException ex)
                {
                    Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex);
                }
                return result;
            }
            finally
            {
                if(applyProgress)
                {
                    for(EMSFldTableRow row : rows)
                    {
                        row.removePropertyChangeListener(this);
                    }
                }
            }
        }

        /**
         * Starts every row. Without a final action it returns false at once and lets the uploads
         * run in the background. Otherwise a progress dialog opens with Finish disabled until the
         * watcher enables it. Cancel (0) stops the commit, and Finish (2) lets it go on. Skip or a
         * closed dialog stops the rows that are not finished and also lets it go on.
         */
        @Override
        protected boolean action(List<EMSFldTableRow> rows)
        {
            Object progressBar = createProgress(0, 100);
            this.rows = rows;
            List<Future<Boolean>> v = new ArrayList<Future<Boolean>>();
            for(EMSFldTableRow row : rows)
            {
                v.add(row.start());
            }
            if(finalAction == null)
            {
                return false;
            }
            String title = FVA_TITLE;
            // The message holds a text line and the progress bar object, which showOptionDialog
            // receives as one array.
            Object[] message = new Object[]{lng("Uploading progress"), progressBar};
            Object cancelFV = getUIObject(lngDesktop("Cancel"));
            Object skip = getUIObject(lngDesktop("Skip"));
            Object finish = getUIObject(lng("Finish"));
            Object[] options = new Object[]{cancelFV, skip, finish};
            setEnabled(finish, false);
            int result = closableDialog(v, message, title, options, 2, 0, true);
            if(result == 0)
            {
                return true;
            }
            if(result == 2)
            {
                return false;
            }
            for(EMSFldTableRow row : rows)
            {
                if(row.getStatus() != Status.FINISHED)
                {
                    row.stop();
                }
            }
            return false;
        }

        /**
         * Only "progress" events from the rows registered in closableDialog trigger a recount.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            if("progress".equals(evt.getPropertyName()))
            {
                computeProgress();
            }
        }

        private void computeProgress()
        {
            int c = 0;
            for(EMSFldTableRow row : rows)
            {
                c += row.getProgress();
            }
            int p = c / rows.size();
            setProgerss(p, Integer.toString(p) + " %");
        }
    }

    /**
     * Action for rows already starting or uploading: it waits for them in a dialog instead of
     * starting them.
     */
    protected abstract class AbstractUploadingFVAction extends AbstractStartFVAction
    {
        protected AbstractUploadingFVAction(String actionButton, String messagePattern, Operation finalAction, Status... status)
        {
            super(actionButton, messagePattern, finalAction, status);
        }

        /**
         * Stops every row and waits a second for them to settle. If any row has not reached
         * STOPPED, the commit is stopped.
         */
        @Override
        protected boolean skipAction(List<EMSFldTableRow> rows)
        {
            for(EMSFldTableRow row : rows)
            {
                row.stop();
            }
            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException ex)
            {
                Logger.getLogger(AbstractEMSVDModel.class.getName()).log(Level.SEVERE, null, ex);
            }
            for(EMSFldTableRow row : rows)
            {
                if(row.getStatus() != Status.STOPPED)
                {
                    return true; // commit document stopping
                }
            }
            return false;
        }

        /**
         * With a final action, the options are Cancel, Skip, the action button and a disabled
         * Finish at index 3. Finish is the one the watcher enables. Without a final action only OK
         * is shown.
         */
        @Override
        protected Object[] getOptions(List<EMSFldTableRow> rows)
        {
            if(finalAction != null)
            {
                Object[] options = super.getOptions(rows);
                Object[] rval = new Object[options.length + 1];
                System.arraycopy(options, 0, rval, 0, options.length);
                Object finish = getUIObject("Finish");
                setEnabled(finish, false);
                rval[rval.length - 1] = finish;
                return rval;
            }
            return new Object[]{getUIObject("OK")};
        }

        @Override
        protected int showDialog(List<EMSFldTableRow> rows, String message,
                String title, Object[] options)
        {
            // Calls start on each row to obtain futures the watcher can wait on.
            List<Future<Boolean>> v = new ArrayList<Future<Boolean>>();
            for(EMSFldTableRow row : rows)
            {
                v.add(row.start());
            }
            if(finalAction != null)
            {
                return closableDialog(v, message, title, options,
                        options.length - 1, 0, false);
            }
            // With only OK shown, index 0 serves as both the finish and cancel button, so the
            // watcher closes the dialog whichever way the uploads end.
            return closableDialog(v, message, title, options, 0, 0, false);
        }

        @Override
        protected boolean processResult(List<EMSFldTableRow> rows, int result)
        {
            // Finish, the last option index, lets the commit go on. Other indexes go to the parent
            // unshifted because a final action exists: 0 or a closed dialog stops the commit, 1
            // skips, and 2 runs action.
            if(finalAction != null)
            {
                if(result == getOptions(rows).length - 1)
                {
                    return false; // do nothing and commit document (paused or uploading will be continue)
                }
                return super.processResult(rows, result);
            }
            return false; // stoped
        }
    }

    /**
     * Runs the four checks in a fixed order before a commit and consumes the commit event when any
     * check asks to stop it.
     */
    private class FinalVerifyRule extends Rule
    {
        private boolean undefined(boolean showDialog, Operation finalAction)
        {
            FVAction action = createStartFVAction(lng("Start upload"),
                    "There {0,choice,1#is|1<are} EMS resource{0,choice,1#|1<s} for upload that {0,choice,1#has|1<have} not been started yet.",
                    finalAction, Status.UNDEFINED);
            return action.check(showDialog);
        }

        private boolean stopped(boolean showDialog, Operation finalAction)
        {
            FVAction action = createStartFVAction(lng("Resume upload"),
                    "There {0,choice,1#is|1<are} EMS resource{0,choice,1#|1<s} for upload that {0,choice,1#is|1<are} stopped.",
                    finalAction, Status.STOPPED);
            return action.check(showDialog);
        }

        private boolean paused(boolean showDialog, Operation finalAction)
        {
            FVAction action = createStartFVAction(lng("Resume upload"),
                    "There {0,choice,1#is|1<are} EMS resource{0,choice,1#|1<s} for upload that {0,choice,1#is|1<are} paused.",
                    finalAction, Status.PAUSED);
            return action.check(showDialog);
        }

        private boolean uploading(boolean showDialog, Operation finalAction)
        {
            FVAction action = createUploadingFVAction(lng("Wait upload"),
                    "There {0,choice,1#is|1<are} EMS resource{0,choice,1#|1<s} for upload that {0,choice,1#is|1<are} uploading.",
                    finalAction, Status.STARTING, Status.STARTED);
            return action.check(showDialog);
        }

        protected void apply(KernelEvent e)
        {
            // The operation being committed. When it is absent, the actions run without a final
            // action and offer fewer dialog choices.
            Operation finalAction = Context.getThreadContext().get("SO.DOCUMENT.COMMITTING", Operation.class);
            List<EMSFldTableRow> showed = new ArrayList<EMSFldTableRow>();
            // The shared list keeps a row started by an earlier check from being picked again. A
            // row started by the unstarted check becomes STARTING and would otherwise show up
            // again in the uploading check.
            Context.getThreadContext().set(CTX_FV_ACTIONS_USED, showed);
            try
            {
                boolean consume = undefined(SHOW_DIALOG, finalAction);
                // Short-circuit: once one check stops the commit, the later checks are not run.
                consume = consume || stopped(SHOW_DIALOG, finalAction);
                consume = consume || paused(SHOW_DIALOG, finalAction);
                consume = consume || uploading(SHOW_DIALOG, finalAction);
                if(consume)
                {
                    e.consume();
                }
                else
                {
                    for(EMSItemInfo emsItemInfo : multimedias.values())
                    {
                        FldTableModel tableModel = (FldTableModel) emsItemInfo.tableModel;
                        tableModel.updateData();
                    }
                }
            }
            finally
            {
                // Cleared in finally, so a later run never sees rows claimed in this one.
                Context.getThreadContext().set(CTX_FV_ACTIONS_USED, null);
            }
        }
    }

    /**
     * Looks up key among the "EMS" messages through IntlObj.
     */
    static String lng(String key)
    {
        return IntlObj.createMessage("EMS", key);
    }

    /**
     * Looks up key among the "Desktop" messages, which supply the shared Cancel and Skip labels.
     */
    static String lngDesktop(String key)
    {
        return IntlObj.createMessage("Desktop", key);
    }
}
