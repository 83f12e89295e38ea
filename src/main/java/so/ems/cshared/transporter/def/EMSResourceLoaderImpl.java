/*
 * Receives one resource download into a temp file. It is registered as the listener for one
 * load-resource block ID: `newBlock` gets each reply, appends data to the file, keeps byte counts
 * and speed, and reports progress, errors and completion to its own listeners. `stop`, `close` and
 * `resume` send control blocks under the same block and transaction IDs. `resume` reopens the
 * file, appending after a stop and overwriting after a close. `free` closes the file and releases
 * the block ID; it runs on the last data block, on an error block, or when the channel handshake
 * frees this listener.
 */
package so.ems.cshared.transporter.def;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockData;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockFactory;
import so.ems.blocks.EMSBlockListener;
import so.ems.blocks.EMSBlockQueue;
import so.ems.cshared.transporter.EMSResourceLoader;
import so.ems.cshared.transporter.EMSResourceTransporterListener;
import so.ems.cshared.transporter.EMSUserActivity;

public class EMSResourceLoaderImpl implements EMSResourceLoader, EMSBlockListener
{
    private java.util.List<EMSResourceTransporterListener> listeners = new ArrayList<EMSResourceTransporterListener>(1);
    private File tempFile;
    private FileOutputStream fos;
    private boolean isStopped = false;
    private boolean isClosed = false;
    private boolean firstBlockLoaded = false;
    private boolean finished = false;
    private String error;
    /**
     * Start of the whole download; used by `getAverageSpeed`.
     */
    private long startedTime = System.currentTimeMillis();
    /**
     * Start of the current speed window; moved forward only when `currentSpeed` is recomputed.
     */
    private long currentTime = System.currentTimeMillis();
    private int transportedBytes = 0;
    private int currentlyTransportedBytes = 0;
    private double currentSpeed = 0;
    /**
     * Counts every incoming block, error blocks included; a count of 10 triggers a speed check.
     */
    private int speedMeasureCount = 0;
    private int blockID;
    private int transactionId;
    private EMSBlockQueue queue;

    protected EMSResourceLoaderImpl(EMSBlockQueue queue, int blockID, int transactionId) throws IOException
    {
        this.blockID = blockID;
        this.transactionId = transactionId;
        this.queue = queue;
        // The name gets `createTempFile`'s random part between the prefix and the ".so" suffix;
        // the file is deleted when the JVM exits.
        tempFile = File.createTempFile("Resource" + blockID, ".so");
        fos = new FileOutputStream(tempFile);
        tempFile.deleteOnExit();
    }

    public File getResourceFile()
    {
        return tempFile;
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Elapsed time is cut to whole seconds. For example, 5000 bytes after 2.9 s gives 5000 / 2 =
     * 2500. Under one second the divisor is 0, so the double division yields Infinity, or NaN when
     * no bytes have arrived.
     */
    public double getAverageSpeed()
    {
        long currentTime = System.currentTimeMillis();
        long delay = currentTime - startedTime;
        delay = delay / 1000;
        return ((double) transportedBytes / (double) delay);
    }

    public double getCurrentSpeed()
    {
        return currentSpeed;
    }

    public String getError()
    {
        return error;
    }

    public void addListener(EMSResourceTransporterListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(EMSResourceTransporterListener listener)
    {
        listeners.remove(listener);
    }

    public int getTransportedBytes()
    {
        return transportedBytes;
    }

    /**
     * Only sends the request; the file is closed later, when a data block flagged as stopped comes
     * back.
     */
    public void stop()
    {
        isStopped = true;
        EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createStopBlock(blockID, transactionId);
        queue.putOutputBlock(block);
    }

    public void close()
    {
        isClosed = true;
        EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createCloseBlock(blockID, transactionId);
        queue.putOutputBlock(block);
    }

    /**
     * After `stop` the file is opened in append mode and keeps earlier bytes; after a `close`
     * alone it is truncated. It returns the running count. For example, it returns 40000 after a
     * stop at 40000 bytes, and 0 once a closed data block has reset the counters.
     */
    public int resume() throws IOException
    {
        if (!isStopped && !isClosed)
        {
            throw new IllegalStateException("Method resume() should be invoked if the stop() or close() methods have been invoked before that!");
        }
        fos = new FileOutputStream(tempFile, isStopped); 
        EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createResumeBlock(blockID, transactionId);
        queue.putOutputBlock(block);
        isStopped = false;
        isClosed = false;
        return transportedBytes;
    }

    public void destroy()
    {
    }

    /**
     * A failed close is reported to listeners, but the unregistering and ID release still happen.
     */
    public void free()
    {
        try
        {
            if (fos != null)
            {
                fos.close();
            }
        }
        catch (IOException e)
        {
            fireError("Can not close temp file.", e);
            Logger.getLogger(EMSResourceLoaderImpl.class.getName()).log(Level.FINE, "", e);
        }
        queue.removeBlockListener(blockID);
        EMSBlockFactory.getEMSBlockFactory().freeID(blockID);
    }

    public void newBlock(EMSBlock block)
    {
        speedMeasureCount++;
        if (block.isErrorBlock())
        {
            fireError(((EMSBlockError) block).getErrorMessage(), null);
            free();
        }
        else
            if (block.isDataBlock())
            {
                try
                {
                    EMSBlockData dataBlock = (EMSBlockData) block;
                    // A null payload writes nothing, yet its length still counts.
                    if (dataBlock.getData() != null)
                    {
                        fos.write(dataBlock.getData());
                        fos.flush();
                    }
                    transportedBytes += dataBlock.getLength();
                    currentlyTransportedBytes += dataBlock.getLength();
                    // The file is closed before `finished` listeners run, so they see its full
                    // contents. The last block skips the speed check.
                    if (dataBlock.isLast())
                    {
                        free();
                        fireFinnish();
                    }
                    else
                        if (speedMeasureCount == 10)
                        {
                            speedMeasureCount = 0;
                            long currentTime = System.currentTimeMillis();
                            double delay = currentTime - this.currentTime;
                            delay = delay / 1000;
                            if (delay > 1)
                            {
                                currentSpeed = ((double) currentlyTransportedBytes / delay);
                                this.currentTime = currentTime;
                                currentlyTransportedBytes = 0;
                                userActivity();
                            }
                            if (!dataBlock.isClosed())
                            {
                                fireIOActivity();
                            }
                        }
                    // Fires once for the first data block after construction or after
                    // `cleanStatus`.
                    if (!firstBlockLoaded)
                    {
                        fireIOActivity();
                        firstBlockLoaded = true;
                    }
                    // `cleanStatus` runs only for closed blocks because of short-circuit
                    // evaluation; it always returns true, so a closed block resets the counters
                    // and then closes the file.
                    if (dataBlock.isStopped() || (dataBlock.isClosed() && cleanStatus()))
                    {
                        if (fos != null)
                        {
                            fos.close();
                            fos = null;
                        }
                    }
                }
                catch (IOException e)
                {
                    fireError("Can not read data block.", e);
                    Logger.getLogger(EMSResourceLoaderImpl.class.getName()).log(Level.WARNING, "", e);
                }
            }
            else
            {
                // Other block types are logged and ignored.
                Logger.getLogger(EMSResourceLoaderImpl.class.getName()).log(Level.WARNING, "Wrong type = " + block.getType());
            }
    }

    private void userActivity()
    {
        EMSUserActivity.userActivity();
    }

    /**
     * Only reports the loss; it neither closes the file nor releases the block ID.
     */
    public void connectionLost()
    {
        fireError("Connection lost.", null);
    }

    /**
     * Stores the message for `getError`; `e` may be null.
     */
    private void fireError(String error, Throwable e)
    {
        this.error = error;
        for (EMSResourceTransporterListener listener : listeners)
        {
            listener.error(this, e);
        }
    }

    private void fireFinnish()
    {
        finished = true;
        for (EMSResourceTransporterListener listener : listeners)
        {
            listener.finished(this);
        }
    }

    private void fireIOActivity()
    {
        for (EMSResourceTransporterListener listener : listeners)
        {
            listener.ioActivity(this);
        }
    }

    /**
     * Called when the server confirms a close, so a later `resume` starts counting from zero.
     */
    private boolean cleanStatus()
    {
        transportedBytes = 0;
        currentlyTransportedBytes = 0;
        currentSpeed = 0;
        speedMeasureCount = 0;
        firstBlockLoaded = false;
        fireIOActivity();
        return true;
    }
}
