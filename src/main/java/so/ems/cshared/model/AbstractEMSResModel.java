/*
 * Base resource model that follows one transfer through a replaceable inner Transporter, which
 * wraps an EMSResourceTransporter, listens to it and re-fires its events to the model's own
 * listeners. Status queries and start, pause and stop go to the current Transporter and fall back
 * to fixed defaults while none is set. Replacing the Transporter frees the old one, which fires
 * stop, and then initialises the new one, which fires start. Properties are read from the resource
 * info and written through its mutable property view.
 */
package so.ems.cshared.model;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.AbstractEMSResourceInfo;
import so.ems.EMSResourceInfo;
import so.ems.PropertyMutableEMSResourceInfo;
import so.ems.cshared.transporter.EMSResourceTransporter;
import so.ems.cshared.transporter.EMSResourceTransporterListener;

abstract class AbstractEMSResModel<T extends EMSResourceTransporter> implements EMSResModel {

    private final EMSResourceInfo info;
    /**
     * Copy-on-write list lets listeners be added or removed while an event is being delivered.
     */
    private final CopyOnWriteArrayList<EMSResModelListener> listeners = new CopyOnWriteArrayList<>();
    private Transporter<T> transporter;
    protected File file;

    protected AbstractEMSResModel(EMSResourceInfo info) {
        this.info = info;
    }

    /**
     * Freeing the old transporter before storing the new one makes listeners see stop before the
     * new start. Passing null only detaches the old transporter.
     */
    protected void setTransporter(Transporter<T> transporter) {
        if (this.transporter != null) {
            this.transporter.free();
        }
        this.transporter = transporter;
        if (transporter != null) {
            transporter.init();
        }
    }

    protected Transporter<T> getTransporter() {
        return transporter;
    }

    /**
     * Each fire method iterates a snapshot copy, so the set of listeners stays fixed for one
     * event.
     */
    private List<EMSResModelListener> getListeners() {
        return (List<EMSResModelListener>) listeners.clone();
    }

    protected void fireStart() {
        for (EMSResModelListener listener : getListeners()) {
            listener.start(this);
        }
    }

    protected void fireFinished() {
        for (EMSResModelListener listener : getListeners()) {
            listener.finished(this);
        }
    }

    protected void fireStop() {
        for (EMSResModelListener listener : getListeners()) {
            listener.stop(this);
        }
    }

    protected void firePause() {
        for (EMSResModelListener listener : getListeners()) {
            listener.pause(this);
        }
    }

    protected void fireIOActivity() {
        for (EMSResModelListener listener : getListeners()) {
            listener.ioActivity(this);
        }
    }

    protected void fireError(String errorMessage, Throwable exception) {
        for (EMSResModelListener listener : getListeners()) {
            listener.error(this, errorMessage, exception);
        }
    }

    @Override
    public void addListener(EMSResModelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EMSResModelListener listener) {
        listeners.remove(listener);
    }

    @Override
    public EMSResourceInfo getResourceInfo() {
        return info;
    }

    @Override
    public boolean isFinished() {
        // Reports false while no transporter is set.
        return transporter != null && transporter.isFinished();
    }

    public boolean isError() {
        return transporter != null && transporter.getError() != null;
    }

    @Override
    public int getTransportedBytes() {
        // A missing transporter gives -1, which keeps it apart from a real count of zero bytes.
        return transporter != null ? transporter.getTransportedBytes() : -1;
    }

    @Override
    public double getAverageSpeed() {
        return transporter != null ? transporter.getAverageSpeed() : 0.0;
    }

    @Override
    public double getCurrentSpeed() {
        return transporter != null ? transporter.getCurrentSpeed() : 0.0;
    }

    @Override
    public String getError() {
        return transporter != null ? transporter.getError() : null;
    }

    @Override
    public boolean pause() {
        // Pause, stop and start return false when there is no transporter; otherwise they return
        // the transporter's own result.
        return transporter != null ? transporter.pause() : false;
    }

    @Override
    public boolean stop() {
        return transporter != null ? transporter.stop() : false;
    }

    @Override
    public boolean start() {
        return transporter != null ? transporter.start() : false;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getProperty(String key) {
        final Map<String, String> p = info.getProperties();
        return p.get(key);
    }

    void setProperty(String key, String value) {
        // The cast requires the resource info to be an AbstractEMSResourceInfo; any other
        // implementation throws ClassCastException here and in isModified.
        PropertyMutableEMSResourceInfo mutablePropery = ((AbstractEMSResourceInfo) info).getMutablePropery();
        mutablePropery.setProperty(key, value);
    }

    protected boolean isModified() {
        PropertyMutableEMSResourceInfo mutablePropery = ((AbstractEMSResourceInfo) info).getMutablePropery();
        return mutablePropery.isModified();
    }

    /**
     * Non-static inner class, so its events reach the listeners of the enclosing model.
     */
    protected class Transporter<T extends EMSResourceTransporter> implements EMSResourceTransporterListener<T> {

        protected final T emsTransporter;
        /**
         * Set by stop after the underlying transporter is closed.
         */
        protected boolean closed = false;

        protected Transporter(T transporter) {
            this.emsTransporter = transporter;
        }

        /**
         * Start is fired before this adapter registers, so listeners see start before any
         * forwarded transporter event.
         */
        private void init() {
            fireStart();
            emsTransporter.addListener(this);
        }

        private void free() {
            fireStop();
            emsTransporter.removeListener(this);
        }

        public boolean isFinished() {
            return emsTransporter.isFinished();
        }

        public int getTransportedBytes() {
            return emsTransporter.getTransportedBytes();
        }

        public double getAverageSpeed() {
            return emsTransporter.getAverageSpeed();
        }

        public double getCurrentSpeed() {
            return emsTransporter.getCurrentSpeed();
        }

        public String getError() {
            return emsTransporter.getError();
        }

        /**
         * Pause calls stop on the underlying transporter instead of close, so start can later call
         * resume on it; it always reports true.
         */
        protected boolean pause() {
            emsTransporter.stop();
            firePause();
            return true;
        }

        /**
         * Unlike pause, this closes the underlying transporter and marks the adapter closed.
         */
        protected boolean stop() {
            closed = true;
            emsTransporter.close();
            fireStop();
            return true;
        }

        /**
         * If resume throws IOException, the exception is logged, no start event fires and false is
         * returned.
         */
        protected boolean start() {
            try {
                emsTransporter.resume();
                fireStart();
                return true;
            } catch (IOException ex) {
                Logger.getLogger(AbstractEMSResModel.class.getName()).log(Level.SEVERE, null, ex);
            }
            return false;
        }

        @Override
        public void finished(T transporter) {
            fireFinished();
        }

        @Override
        public void ioActivity(T transporter) {
            fireIOActivity();
        }

        @Override
        public void error(T transporter, Throwable exception) {
            // The message comes from the transporter's getError. The exception is forwarded as
            // given and may be null, as in DownloadResModel.download.
            fireError(transporter.getError(), exception);
        }
    }

}
