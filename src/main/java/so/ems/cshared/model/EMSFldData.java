/*
 * Keeps the client-side state of one multimedia item, identified by `id`. Its media info and the
 * list of available digit algorithms are loaded lazily from the remote transaction, through
 * holders that share one lock with the resource list. The `resources` list runs parallel to the
 * info's resource entries. `initResources` fills it with null placeholders, and each slot is
 * replaced by a resource data object on first access, while created resources are appended.
 * Subclasses supply the transaction and the resource data factories. `getMultimediaInfoForCommit`
 * and `isResourcesModified` compare this list and the info to decide what goes back to the server.
 */
package so.ems.cshared.model;

import java.io.UncheckedIOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.MutableEMSResourceInfo;
import so.ems.MutableMultimediaInfo;
import so.ems.cshared.transporter.EMSClientTransaction;
import so.util.concurrent.ProtectLoadingOfData;

abstract class EMSFldData {

    /**
     * Passed to both lazy holders and taken by every resource-list operation, so loading and list
     * changes coordinate on the same lock.
     */
    private final Lock lock = new ReentrantLock();
    private final ProtectLoadingOfData<MultimediaInfo> info;
    private final ProtectLoadingOfData<List<String>> availableDigitAlgorithms;
    private Number id;
    /**
     * Slot i belongs to resource i of the media info; a null slot is a placeholder whose data has
     * not been created yet.
     */
    private final List<EMSResData> resources = new ArrayList<>();

    protected EMSFldData(Number id) {
        this.id = id;
        info = new ProtectLoadingOfData<>(new LoaderImpl(), lock, false);
        availableDigitAlgorithms = new ProtectLoadingOfData<>(new AlgorithmsLoaderImpl(), lock, false);
    }

    /**
     * The new list holds the same resource data objects as the source, not copies. Calling
     * `src.getMultimediaInfo()` may trigger the source's own remote load.
     */
    protected EMSFldData(Number id, EMSFldData src) {
        this(id);
        if (src != null) {
            setMultimediaInfo(src.getMultimediaInfo());
            resources.addAll(src.resources);
        } else {
            setMultimediaInfo(null);
        }
    }

    protected abstract EMSClientTransaction getEMSTransaction() throws RemoteException;

    protected abstract EMSResData createResourceData(EMSResourceInfo info);

    protected abstract EMSResData createNewResourceData(MultimediaInfo multimediaInfo, EMSResourceInfo resourceInfo);

    protected abstract EMSResData createNewResourceData(MultimediaInfo multimediaInfo, EMSResourceInfo resourceInfo, boolean uploadResource);

    protected abstract boolean isModified();

    /**
     * The info is always rewrapped under this object's `id`; `removeResource` casts the held info
     * to `MutableMultimediaInfo`.
     */
    final protected void setMultimediaInfo(MultimediaInfo srcInfo) {
        info.set(new MutableMultimediaInfo(id, srcInfo));
    }

    /**
     * Reached through `LoaderImpl`. The `RemoteException` is logged and wrapped unchecked because
     * `LoaderImpl.load` declares no checked exceptions.
     */
    private MultimediaInfo loadMultimediaInfo() {
        try {
            final EMSClientTransaction transaction = getEMSTransaction();
            return transaction.loadMediaInfo(id);
        } catch (RemoteException ex) {
            Logger.getLogger(EMSFldModel.class.getName()).log(Level.SEVERE, null, ex);
            // not kept, so the next call loads it again
            throw new UncheckedIOException(ex);
        }
    }

    private List<String> loadAvailableDigitAlgorithms() {
        try {
            final EMSClientTransaction transaction = getEMSTransaction();
            return transaction.getAvailableDigitAlgorithms();
        } catch (RemoteException ex) {
            Logger.getLogger(EMSFldModel.class.getName()).log(Level.SEVERE, null, ex);
            throw new UncheckedIOException(ex);
        }
    }

    protected MultimediaInfo getMultimediaInfo() {
        return info.get();
    }

    /**
     * Builds a copy of the current info without any resource whose data is an unmodified
     * `UploadResData`. For example, with three resources where only slot 1 is an untouched upload,
     * the copy keeps two. Null placeholders fail the `instanceof` test and are kept. It returns
     * null when no resource remains.
     */
    MultimediaInfo getMultimediaInfoForCommit() {
        final MultimediaInfo multimediaInfo = getMultimediaInfo();
        lock.lock();
        try {
            initResources(multimediaInfo);
            final MutableMultimediaInfo rval = new MutableMultimediaInfo(multimediaInfo.getMediaId(), multimediaInfo);
            for (int i = 0; i < multimediaInfo.getResourceCount(); ++i) {
                final EMSResData resData = resources.get(i);
                if (resData instanceof UploadResData && !resData.isModified()) {
                    // The removal is by info object on the copy, not by index, so the loop's
                    // indices still match `multimediaInfo` and `resources`.
                    rval.removeResource(multimediaInfo.getResourceInfo(i));
                }
            }
            return rval.getResourceCount() == 0 ? null : rval;
        } finally {
            lock.unlock();
        }
    }

    /**
     * With no resource data yet, only the counts are compared. Otherwise any modified data, or a
     * count difference, means changed. After that, each original name must still be present with
     * an equal `getId()` result. For example, original {a:1, b:2} against current {a:1, b:3} gives
     * true.
     */
    protected boolean isResourcesModified(MultimediaInfo original) {
        final MultimediaInfo multimediaInfo = getMultimediaInfo();
        if (resources.isEmpty()) {
            if (multimediaInfo.getResourceCount() == original.getResourceCount()) {
                return false;
            } else {
                return true;
            }

        }
        if (resources.isEmpty() && original.getResourceCount() == 0) {
            return false;
        }
        for (EMSResData resData : resources) {
            if (resData != null && resData.isModified()) {
                return true;
            }
        }

        if (multimediaInfo.getResourceCount() != original.getResourceCount()) {
            return true;
        }

        // Keyed by name, so when two resources share a name the later one wins.
        final SortedMap<String, EMSResourceInfo> mapOrigin = new TreeMap<>();

        for (int i = 0; i < original.getResourceCount(); ++i) {
            final EMSResourceInfo rInfo = original.getResourceInfo(i);
            mapOrigin.put(rInfo.getName(), rInfo);
        }

        final SortedMap<String, EMSResourceInfo> map = new TreeMap<>();

        for (int i = 0; i < multimediaInfo.getResourceCount(); ++i) {
            final EMSResourceInfo rInfo = multimediaInfo.getResourceInfo(i);
            map.put(rInfo.getName(), rInfo);
        }

        for (EMSResourceInfo resInfo : mapOrigin.values()) {
            final EMSResourceInfo rInfo = map.get(resInfo.getName());
            if (rInfo == null || rInfo.getId() != resInfo.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the list only while it is empty, adding one null per resource (3 resources give [null,
     * null, null]). It must run before indexing into the list. Once filled, the list is not
     * resized to follow the info.
     */
    private void initResources(MultimediaInfo multimediaInfo) {
        if (resources.isEmpty()) {
            for (int i = multimediaInfo.getResourceCount(); 0 < i; --i) {
                resources.add(null);
            }
        }
    }

    /**
     * Creates the data for slot `index` on first request and caches it, so later calls return the
     * same model. `index` must be valid in the info; the info is read before the lock is taken.
     */
    EMSResModel getResource(int index) {
        final MultimediaInfo multimediaInfo = getMultimediaInfo();
        final EMSResourceInfo resourceInfo = multimediaInfo.getResourceInfo(index);
        lock.lock();
        try {
            initResources(multimediaInfo);
            EMSResData resData = resources.get(index);
            if (resData == null) {
                resData = createResourceData(resourceInfo);
                resources.set(index, resData);
            }
            return resData.getModel();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null `id` selects the constructor without an id. If the factory returns null, nothing is
     * appended and null is returned.
     */
    EMSResModel createResource(String name, int size, List<String> mimeTypes, String fileName, Number id) {
        final MultimediaInfo multimediaInfo = getMultimediaInfo();
        lock.lock();
        try {
            initResources(multimediaInfo);
            final MutableEMSResourceInfo resourceInfo;
            if (id != null) {
                resourceInfo = new MutableEMSResourceInfo(id, name, size, mimeTypes, fileName);
            } else {
                resourceInfo = new MutableEMSResourceInfo(name, size, mimeTypes, fileName);
            }
            final EMSResData data = createNewResourceData(multimediaInfo, resourceInfo);
            if (data == null) {
                return null;
            }
            this.resources.add(data);
            return data.getModel();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same flow as the overload above, but with a caller-built resource info and an upload flag
     * passed to the factory.
     */
    EMSResModel createResource(MutableEMSResourceInfo resourceInfo, boolean uploadResource) {
        final MultimediaInfo multimediaInfo = getMultimediaInfo();
        lock.lock();
        try {
            initResources(multimediaInfo);
            final EMSResData data = createNewResourceData(multimediaInfo, resourceInfo, uploadResource);
            if (data == null) {
                return null;
            }
            this.resources.add(data);
            return data.getModel();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns whether the info held that index. The matching slot is dropped only if the list was
     * already filled; otherwise a later `initResources` fills from the reduced count.
     */
    boolean removeResource(int index) {
        final MultimediaInfo multimediaInfo = getMultimediaInfo();
        final EMSResourceInfo resInfo;
        lock.lock();
        try {
            resInfo = ((MutableMultimediaInfo) multimediaInfo).removeResource(index);
            if (resInfo != null && !resources.isEmpty()) {
                EMSResData resData = resources.remove(index);
                // entries not yet loaded are placeholders
                if (resData != null) {
                    resData.free();
                }
            }
        } finally {
            lock.unlock();
        }
        return resInfo != null;
    }

    /**
     * Served by the lazy holder, which loads through `AlgorithmsLoaderImpl`.
     */
    List<String> getAvailableDigitAlgorithms() {
        return availableDigitAlgorithms.get();
    }

    /**
     * Runs under the shared lock so the property change does not interleave with resource-list
     * operations. `resModel` must be an `AbstractEMSResModel`.
     */
    void setProperty(EMSResModel resModel, String key, String value) {
        lock.lock();
        try {
            ((AbstractEMSResModel) resModel).setProperty(key, value);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Routes the holder's load to the enclosing instance's `loadMultimediaInfo`.
     */
    private class LoaderImpl implements ProtectLoadingOfData.Loader<MultimediaInfo> {

        @Override
        public MultimediaInfo load() {
            return loadMultimediaInfo();
        }
    }

    private class AlgorithmsLoaderImpl implements ProtectLoadingOfData.Loader<List<String>> {

        @Override
        public List<String> load() {
            return loadAvailableDigitAlgorithms();
        }
    }
}
