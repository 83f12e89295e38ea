/*
 * Streams a local file to the block queue in chunks of up to 10240 bytes, and sends this object
 * itself as the outgoing data block each time. Replies from the other side arrive through
 * newBlock. A next block, or a save result that is not yet uploaded, triggers the next chunk. A
 * done block or an uploaded save result stores the signature, releases the stream, block ID and
 * listener registration, and reports completion. stop() and close() only set flags, which next()
 * applies on its next chunk, and resume() reopens the file, skips the bytes already counted and
 * sends a resume block before continuing.
 */
package so.ems.cshared.transporter.def;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSDigitSignature;
import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockData;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockFactory;
import so.ems.blocks.EMSBlockListener;
import so.ems.blocks.EMSBlockQueue;
import so.ems.blocks.EMSBlockSaveResourceDone;
import so.ems.blocks.EMSBlockSaveResourceResult;
import so.ems.cshared.transporter.EMSResourceTransporterListener;
import so.ems.cshared.transporter.EMSResourceUploader;
import so.ems.cshared.transporter.EMSUserActivity;

public class EMSResourceUploaderImpl extends EMSBlockData implements EMSResourceUploader, EMSBlockListener {

    private List<EMSResourceTransporterListener> listeners = new ArrayList<>(1);
    private Number resourceID;
    private EMSDigitSignature signature;
    private String error;
    private boolean finished = false;
    private long startedTime = System.currentTimeMillis();
    private long currentTime = System.currentTimeMillis();
    private int transportedBytes = 0;
    private int currentlyTransportedBytes = 0;
    private double currentSpeed = 0;
    private int speedMeasureCount = 0;
    private boolean stop=false;
    private boolean close=false;
    private File file;
    private InputStream is;
    private EMSBlockQueue queue;
    private int blockID;
    private int transactionId;
    /**
     * One buffer is reused for every chunk and passed to setData each time; free() drops it.
     */
    private byte[] data = new byte[10240];
    /**
     * Becomes false once the last block has been queued, after which next() does nothing until
     * resume() sets it again.
     */
    private boolean reuse = true;
    
    /**
     * The file is opened immediately, so a missing file fails here with FileNotFoundException; the
     * block's own id and transaction id are set from the same values used for resume blocks.
     */
    protected EMSResourceUploaderImpl(File file, EMSBlockQueue queue, int blockID, int transactionId) throws FileNotFoundException {
        this.file = file;
        this.queue = queue;
        this.blockID = blockID;
        this.transactionId = transactionId;
        this.setId(blockID);
        this.setTransactionId(transactionId);
        
        is = new FileInputStream(file); 
    }

    @Override
    public Number getResourceId() {
        return resourceID;
    }

    @Override
    public EMSDigitSignature getSignature() {
        return signature;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public double getAverageSpeed() {
        // Divides total bytes by whole elapsed seconds, since the millisecond delay is truncated
        // by integer division: 30000 bytes after 2500 ms gives 30000 / 2 = 15000 bytes per second.
        long currentTime = System.currentTimeMillis();
        long delay = currentTime - startedTime;
        delay = delay/1000;
        double result = ((double)transportedBytes)/((double)delay);
        return result;
    }

    @Override
    public double getCurrentSpeed() {
        return currentSpeed;
    }

    @Override
    public String getError() {
        return error;
    }
    
    @Override
    public void addListener(EMSResourceTransporterListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EMSResourceTransporterListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getTransportedBytes() {
        return transportedBytes;
    }

    /**
     * Only sets a flag; the next call to next() still queues its chunk, marked stopped, and closes
     * the stream.
     */
    @Override
    public void stop() {
        this.stop=true;
    }

    @Override
    public void close() {
        this.close=true;
    }

    @Override
    public int resume() throws IOException {
        // resume() requires an earlier stop() or close() and otherwise throws
        // IllegalStateException.
        if (!stop && !close) {
            throw new IllegalStateException("Method resume() should be invoked if the stop() or close() methods have been invoked before that!");
        }
        is = new FileInputStream(file);
        // Skips the bytes already counted: after a stop at 30720 bytes it continues at byte 30720,
        // but close() has reset the count to 0, so the upload restarts from the beginning.
        skip(is);
        reuse = true;
        stop = false;
        close = false;
        // The markers are cleared before the resume block and the next chunk are queued, so that
        // chunk is not sent as stopped, closed or last again.
        clearClosed();
        clearStopped();
        clearLast();
        EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createResumeBlock(blockID, transactionId);
        queue.putOutputBlock(block);
        next();
        return transportedBytes;
    }

    public void destroy(){
        
    }

    public void newBlock(EMSBlock block) {
        if (block.isSaveResourceResultBlock()) {
            EMSBlockSaveResourceResult saveBlock = (EMSBlockSaveResourceResult)block;
            resourceID = saveBlock.getResourceID();
            // An uploaded result ends the transfer without reading more of the file; otherwise the
            // next chunk is sent.
            if (saveBlock.isUploaded()) {
                signature = saveBlock.getSignature();
                free();
                finished = true;
                fireFinnish();
            } else {
                next();
                fireIOActivity();
            }
        } else if (block.isSaveResourceDoneBlock()) {
            signature = ((EMSBlockSaveResourceDone)block).getSignature();
            free();
            finished = true;
            fireFinnish();
        } else if (block.isNextBlock()) {
            next();
        } else if (block.isErrorBlock()) {
            // An error block notifies listeners and then releases everything, leaving finished
            // false.
            fireError(((EMSBlockError)block).getErrorMessage(), null);
            free();
        }
    }

    /**
     * Each call reads up to 10240 bytes into the shared buffer. At end of file the block is marked
     * last with length 0, so a 15000-byte file goes out as blocks of 10240, 4760 and 0 bytes.
     */
    public void next() {
        if (!reuse) {
            return;
        }
        speedMeasureCount++;
        try {
            int length = is.read(data);
            if (length == -1) {
                setLast();
                length = 0;
            }
            setData(data);
            setLength(length);
            transportedBytes+=length;
            currentlyTransportedBytes += length;
        } catch (IOException e) {
            // On a read error nothing is queued, so the transfer pauses until something calls
            // next() again.
            fireError("Error while reading file that must be uploaded", e);
            Logger.getLogger(EMSResourceUploaderImpl.class.getName()).log(Level.WARNING, "", e);
            return;
        }
        
        //full speed measure;
        if (speedMeasureCount == 10) {
            speedMeasureCount = 0;
            long currentTime = System.currentTimeMillis();
            double delay = currentTime - this.currentTime;
            delay = delay/1000;
            if (delay > (double)1000/1000) {
                currentSpeed = ((double)(currentlyTransportedBytes))/delay;
                this.currentTime = currentTime;
                currentlyTransportedBytes = 0;
                userActivity();
            }
            fireIOActivity();
        }
        
        if (stop) {
            setStopped();
            try {
                is.close();
            } catch (IOException e) {
                Logger.getLogger(EMSResourceUploaderImpl.class.getName()).log(Level.WARNING, "", e);
            }
        }
        if (close) {
            setClosed();
            try {
                is.close();
            } catch (IOException e) {
                Logger.getLogger(EMSResourceUploaderImpl.class.getName()).log(Level.WARNING, "", e);
            }
            // A close resets all counters, which is why a later resume skips nothing.
            transportedBytes = 0;
            currentlyTransportedBytes = 0;
            currentSpeed = 0;
            speedMeasureCount = 0;
            fireIOActivity();
        }
        
        queue.putOutputBlock(this);
        // Set after queuing, so the last block is still sent before further next() calls become
        // no-ops.
        reuse = !isLast();
    }

    private void userActivity(){
        EMSUserActivity.userActivity();
    }
    @Override
    public void free() {
        try {
            is.close();
        } catch (IOException e) {
            fireError("Can not close temp file.", e);
            Logger.getLogger(EMSResourceUploaderImpl.class.getName()).log(Level.FINE, "", e);
        }
        queue.removeBlockListener(blockID);
        EMSBlockFactory.getEMSBlockFactory().freeID(blockID);
        data = null;
    }

    public void connectionLost() {
        fireError("Connection lost.", null);
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so this loops until the total reaches
     * transportedBytes.
     */
    private void skip(InputStream is) throws IOException {
        int generalySkipedBytesCount = 0;
        while (generalySkipedBytesCount < transportedBytes) {
            long skipedBytesCount = is.skip(transportedBytes - generalySkipedBytesCount);
            if (skipedBytesCount <= 0) {
            } else {
                generalySkipedBytesCount += skipedBytesCount;
            }
        }
    }
    
    private void fireError(String error, Throwable e) {
        // The message is stored before listeners are notified, so they can read it through
        // getError().
        this.error = error;
        for (EMSResourceTransporterListener listener : listeners) {
            listener.error(this, e);
        }
    }
    
    private void fireFinnish() {
        for (EMSResourceTransporterListener listener : listeners) {
            listener.finished(this);
        }
    }

    private void fireIOActivity() {
        for (EMSResourceTransporterListener listener : listeners) {
            listener.ioActivity(this);
        }
    }
}
