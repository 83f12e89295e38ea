/*
 * Represents one server-side transaction from the client. Construction takes a new internal ID and
 * the transporter's channel queue, then registers the transaction by sending a new-transaction
 * block. Most requests follow one pattern: check the connection, build a block tagged with this
 * transaction ID, queue it, take the reply matched by the block's ID, free that block ID, and
 * either throw the error reply as `RemoteException` or cast the reply to the expected result
 * block. `loadResource` and `saveResource` instead register a listener under the block ID and
 * return at once, leaving the replies to it. `freeTransaction` ends the transaction and returns
 * its ID.
 */
package so.ems.cshared.transporter.def;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.VTId;
import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockAvailableDigAlgorithmsResult;
import so.ems.blocks.EMSBlockCopyResourceResult;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockFactory;
import so.ems.blocks.EMSBlockLoadMediaInfoResult;
import so.ems.blocks.EMSBlockQueue;
import so.ems.blocks.EMSBlockReserveMediaID;
import so.ems.cshared.transporter.EMSClientTransaction;
import so.ems.cshared.transporter.EMSClientTransporter;
import so.ems.cshared.transporter.EMSResourceLoader;
import so.ems.cshared.transporter.EMSResourceUploader;
import so.ems.cshared.transporter.IDGenerator;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.util.DebugOutput;

public class EMSClientTransactionImpl implements EMSClientTransaction
{
    static int logLevel = DebugOutput.parseLevel(getLogLevel());

    private static String getLogLevel()
    {
        return System.getProperty("so.ems.transport.logLevel");
    }

    private VTId id;
    private int transactionId;
    private EMSBlockQueue queue;

    protected EMSClientTransactionImpl(VTId id) throws RemoteException, ServerTemporaryOutException
    {
        this.id = id;
        // Within this class the ID goes back to the generator only in `freeTransaction`, so every
        // instance has to end there.
        this.transactionId = IDGenerator.getInstance().getNewId();
        // The queue is captured once here and used by all later requests.
        this.queue = EMSClientTransporter.getInstance().getEMSChannelQueue();
        // An error reply here makes the constructor throw `RemoteException`.
        createTransaction();
        if (logLevel >= 20)
        {
            Logger.getLogger(EMSClientTransporter.class.getName()).log(Level.INFO, "New EMS Transaction with Id = ." + transactionId);
        }
    }

    /**
     * `freeID` runs before the error check, so the block ID is released whether the server
     * succeeded or failed.
     */
    public Number reserveMediaId() throws RemoteException
    {
        EMSClientTransporter.getInstance().checkConnection();
        EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createReserveMediaIDBlock(transactionId);
        queue.putOutputBlock(block);
        EMSBlock result = queue.getInputBlock(block.getId());
        EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());
        if (result.isErrorBlock())
        {
            throw new RemoteException(((EMSBlockError) result).getErrorMessage());
        }
        else
        {
            return ((EMSBlockReserveMediaID) result).getMediaID();
        }
    }

    public MultimediaInfo loadMediaInfo(Number mediaId) throws RemoteException
    {
        EMSClientTransporter.getInstance().checkConnection();
        EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createLoadMediaInfoBlock(mediaId, transactionId);
        queue.putOutputBlock(block);
        EMSBlock result = queue.getInputBlock(block.getId());
        EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());
        if (result.isErrorBlock())
        {
            throw new RemoteException(((EMSBlockError) result).getErrorMessage());
        }
        else
        {
            return ((EMSBlockLoadMediaInfoResult) result).getMultimediaInfo();
        }
    }

    /**
     * The loader is registered under the block ID before the block is queued, so no reply can
     * arrive without a listener. The block ID is not freed here; the loader's `free()` releases
     * it. An `IOException`, such as failing to create the loader's temp file, returns null instead
     * of throwing.
     */
    public EMSResourceLoader loadResource(MultimediaInfo mediaInfo, EMSResourceInfo resourceInfo) throws RemoteException
    {
        EMSClientTransporter.getInstance().checkConnection();
        try
        {
            EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createLoadResourceBlock(resourceInfo, transactionId);
            int blockID = block.getId();
            EMSResourceLoaderImpl resourceLoader = new EMSResourceLoaderImpl(queue, blockID, transactionId);
            queue.registerBlockListener(block.getId(), resourceLoader);
            queue.putOutputBlock(block);
            return resourceLoader;
        }
        catch (IOException e)
        {
            Logger.getLogger(EMSClientChannel.class.getName()).log(Level.WARNING, "", e);
            return null;
        }
    }

    /**
     * Same flow as `loadResource`, but the listener is an uploader built around the given file.
     */
    public EMSResourceUploader saveResource(MultimediaInfo mediaInfo, EMSResourceInfo resourceInfo, File file) throws RemoteException
    {
        EMSClientTransporter.getInstance().checkConnection();
        try
        {
            EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createSaveResourceBlock(resourceInfo, transactionId);
            int blockID = block.getId();
            EMSResourceUploaderImpl resourceUploader = new EMSResourceUploaderImpl(file, queue, blockID, transactionId);
            queue.registerBlockListener(blockID, resourceUploader);
            queue.putOutputBlock(block);
            return resourceUploader;
        }
        catch (IOException e)
        {
            Logger.getLogger(EMSClientChannel.class.getName()).log(Level.WARNING, "", e);
            return null;
        }
    }

    /**
     * `RemoteException` is a subclass of `IOException`, so the first catch is required. Without
     * it, an error reply would be swallowed by the `IOException` handler and turned into a null
     * result.
     */
    public Number copyResource(String binderName, EMSResourceInfo resourceInfo) throws RemoteException
    {
        EMSClientTransporter.getInstance().checkConnection();
        try
        {
            EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createCopyResourceBlock(binderName, resourceInfo, transactionId);
            queue.putOutputBlock(block);
            EMSBlock result = queue.getInputBlock(block.getId());
            EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());
            if (result.isErrorBlock())
            {
                throw new RemoteException(((EMSBlockError) result).getErrorMessage());
            }
            else
            {
                return ((EMSBlockCopyResourceResult) result).getResourceId();
            }
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            Logger.getLogger(EMSClientChannel.class.getName()).log(Level.WARNING, "", e);
            return null;
        }
    }

    public List<String> getAvailableDigitAlgorithms() throws RemoteException
    {
        EMSClientTransporter.getInstance().checkConnection();
        EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createAvailableDigAlgorithms(transactionId);
        queue.putOutputBlock(block);
        EMSBlock result = queue.getInputBlock(block.getId());
        EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());
        if (result.isErrorBlock())
        {
            throw new RemoteException(((EMSBlockError) result).getErrorMessage());
        }
        else
        {
            return ((EMSBlockAvailableDigAlgorithmsResult) result).getAvailableDigitalAlgorithms();
        }
    }

    /**
     * Never throws a checked exception. A failed server close is only logged, and `finally`
     * returns the transaction ID to the generator even when `checkConnection` fails.
     */
    public void freeTransaction()
    {
        try
        {
            EMSClientTransporter.getInstance().checkConnection();
            EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createFreeTransactionBlock(transactionId);
            queue.putOutputBlock(block);
            EMSBlock result = queue.getInputBlock(block.getId());
            EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());
            if (result.isErrorBlock())
            {
                Logger.getLogger(EMSClientTransactionImpl.class.getName()).log(Level.SEVERE, "The transaction is not closed on server side.");
            }
        }
        catch (RemoteException e)
        {
            Logger.getLogger(EMSClientTransactionImpl.class.getName()).log(Level.SEVERE, "The transaction is not closed on server side.", e);
        }
        finally
        {
            IDGenerator.getInstance().freeID(transactionId);
        }
    }

    /**
     * Sends the registration again under the existing transaction ID; an error reply throws
     * `RemoteException`.
     */
    @Override
    public void checkTransaction() throws RemoteException
    {
        createTransaction();
    }

    @Override
    public VTId getID()
    {
        return id;
    }

    @Override
    public int getInternalTransactionID()
    {
        return transactionId;
    }

    /**
     * Unlike the request methods, it skips `checkConnection`. The serializable object from `VTId`
     * is what the new-transaction block carries.
     */
    private void createTransaction() throws RemoteException
    {
        Object transaction = id.getSerializableObject();
        EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createNewTransactionBlock(transaction, transactionId);
        queue.putOutputBlock(block);
        EMSBlock result = queue.getInputBlock(block.getId());
        EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());
        if (result.isErrorBlock())
        {
            throw new RemoteException(((EMSBlockError) result).getErrorMessage());
        }
    }
}
