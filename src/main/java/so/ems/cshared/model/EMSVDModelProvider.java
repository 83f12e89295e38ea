/*
 * Finds one provider implementation through `ServiceLoader` on the first request and caches it
 * statically. For each document and model class, it hands out a single model, created by the
 * subclass on first request and stored in the document's context.
 */
package so.ems.cshared.model;

import java.util.Iterator;
import java.util.ServiceLoader;

import so.kernel.core.Document;
import so.util.Context;

public abstract class EMSVDModelProvider<M extends AbstractEMSVDModel> {

    private static EMSVDModelProvider INSTANCE;

    protected EMSVDModelProvider() {
    }

    /**
     * Being synchronized, concurrent first calls create at most one provider. If loading throws,
     * the field stays null and the next call tries again.
     */
    public synchronized static EMSVDModelProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = createInstance();
        }
        return INSTANCE;
    }

    /**
     * The first provider the iterator yields is used; with none registered, an
     * `IllegalStateException` is thrown.
     */
    private static EMSVDModelProvider createInstance() {
        final ServiceLoader<EMSVDModelProvider> serviceLoader = ServiceLoader.load(EMSVDModelProvider.class);
        final Iterator<EMSVDModelProvider> providers = serviceLoader.iterator();
        if (providers.hasNext()) {
            return providers.next();
        }
        throw new IllegalStateException("Unable to load EMSVDModelProvider service!");
    }

    public M getModel(Document doc, Class<M> modelClass) {
        final Context docCtx = doc.getContext();
        // Locking the context keeps two threads from each creating and storing a model for the
        // same document and class.
        synchronized (docCtx) {
            M model = docCtx.get(modelClass);
            if (model == null) {
                model = createModel(doc);
                docCtx.set(modelClass, model);
            }
            return model;
        }
    }

    protected abstract M createModel(Document doc);
}
