/*
 * Runs one client connection over a socket. `start` first swaps listener IDs with the peer. It
 * then hands the shared block queue to a pooled writer thread that sends outgoing blocks, while
 * the calling thread stays in a reader loop that decodes incoming blocks and puts them on the same
 * queue. Both loops run until `stop` is set or `start` has been called with another socket. Any
 * failure goes through `reconnect`, which shuts down once per socket, tells the queue's listeners
 * the connection is lost and marks the transporter as disconnected. The queue is created once and
 * outlives restarts.
 */
package so.ems.cshared.transporter.def;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockAvailableDigAlgorithmsResult;
import so.ems.blocks.EMSBlockClose;
import so.ems.blocks.EMSBlockCopyResourceResult;
import so.ems.blocks.EMSBlockData;
import so.ems.blocks.EMSBlockDone;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockListener;
import so.ems.blocks.EMSBlockLoadMediaInfo;
import so.ems.blocks.EMSBlockLoadMediaInfoResult;
import so.ems.blocks.EMSBlockLoadResource;
import so.ems.blocks.EMSBlockNext;
import so.ems.blocks.EMSBlockQueue;
import so.ems.blocks.EMSBlockReserveMediaID;
import so.ems.blocks.EMSBlockSaveResourceDone;
import so.ems.blocks.EMSBlockSaveResourceResult;
import so.ems.cshared.transporter.EMSClientTransporter;
import so.ems.transporter.EMSChannel;
import so.ems.transporter.EMSSocket;
import so.util.DebugOutput;
import so.util.IOUtil;
import so.util.ThreadPool;

public class EMSClientChannel implements EMSChannel
{
    /**
     * Read once when the class loads; the thread-exit messages below are logged only when this is
     * 20 or higher.
     */
    static int logLevel = DebugOutput.parseLevel(getLogLevel());

    private static String getLogLevel()
    {
        return System.getProperty("so.ems.transport.logLevel");
    }

    private EMSBlockQueue queue;
    /**
     * Shared by the reader loop, the writer loop and `reconnect`. `stop()` sets it and `start`
     * clears it.
     */
    private boolean stop = false;
    private EMSClientTransporter transporter;
    /**
     * Socket of the latest `start` call. Each loop compares it with the socket it was started
     * with, so loops of an older socket exit once a newer one is set.
     */
    private EMSSocket socket;

    public EMSClientChannel(EMSClientTransporter transporter)
    {
        queue = new EMSBlockQueue();
        this.transporter = transporter;
    }

    public EMSBlockQueue getChannelQueue()
    {
        return queue;
    }

    /**
     * Blocks the caller, which becomes the reader loop. The socket and flag are set before the
     * handshake so that a handshake failure still matches the check in `reconnect`.
     */
    public void start(EMSSocket sock)
    {
        try
        {
            this.socket = sock;
            stop = false;
            // Both directions use buffers of 30 * 500 = 15000 bytes.
            final DataOutputStream os = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 30 * 500));
            DataInputStream is = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 30 * 500));
            // The handshake must finish before either loop starts, or block traffic could mix with
            // the ID list.
            synchronizeQueues(os, is);
            Runnable write = new Runnable()
            {
                @Override
                public void run()
                {
                    while (!stop && socket == sock)
                    {
                        try
                        {
                            // Takes the next block queued by transactions or loaders, writes it
                            // and then returns it through `reuse`.
                            EMSBlock block = queue.getOutputBlock();
                            block.write(os);
                            block.reuse();
                        }
                        catch (IOException e)
                        {
                            // After `reconnect` returns, either `stop` is true or the socket no
                            // longer matches, so this loop always ends.
                            reconnect(sock);
                        }
                        catch (Throwable e)
                        {
                            // Errors other than I/O errors are also treated as a lost connection,
                            // and are logged as SEVERE.
                            reconnect(sock);
                            Logger.getLogger(EMSClientChannel.class.getName()).log(Level.SEVERE, "", e);
                        }
                    }
                    if (logLevel >= 20)
                    {
                        Logger.getLogger(EMSClientChannel.class.getName()).log(Level.INFO, "Leave EMSChannel writer thread!");
                    }
                }
            };
            // The writer runs at the caller's priority.
            ThreadPool.startThread(Thread.currentThread().getPriority(), write);
            while (!stop && socket == sock)
            {
                try
                {
                    // `dispatchBlock` consumes only the type and transaction header; `read` then
                    // consumes the body, and the queue routes the finished block.
                    EMSBlock block = dispatchBlock(is);
                    block.read(is);
                    queue.putInputBlock(block);
                }
                catch (IOException e)
                {
                    reconnect(sock);
                }
                catch (Throwable e)
                {
                    reconnect(sock);
                    Logger.getLogger(EMSClientChannel.class.getName()).log(Level.SEVERE, "", e);
                }
            }
            if (logLevel >= 20)
            {
                Logger.getLogger(EMSClientChannel.class.getName()).log(Level.INFO, "Leave EMSChannel reader thread!");
            }
        }
        catch (IOException e)
        {
            // Reached when opening the streams or the handshake fails.
            reconnect(sock);
            Logger.getLogger(EMSClientChannel.class.getName()).log(Level.FINE, "", e);
        }
    }

    /**
     * Sends every locally registered listener ID, then -1, then reads IDs back until -1 and frees
     * the local listeners for the IDs the peer returned. Example: local {5, 9} is sent as 5, 9,
     * -1; a reply of 9, -1 frees listener 9. Freeing waits until the whole reply is read, because
     * a listener's `free` may remove itself from the queue, as the loader's does.
     */
    private void synchronizeQueues(OutputStream os, InputStream is) throws IOException
    {
        int END = -1;
        // Writes still go through the buffered stream beneath, so the flush below is needed before
        // waiting for the reply.
        DataOutputStream dos = new DataOutputStream(os);
        DataInputStream dis = new DataInputStream(is);
        Set<Integer> ids = queue.getBlockListenersIDs();
        // Both branches end with the -1 terminator; an empty set sends just -1.
        if (ids.isEmpty())
        {
            dos.writeInt(END);
        }
        else
        {
            for (Integer o : ids)
            {
                dos.writeInt(o);
            }
            dos.writeInt(END);
        }
        dos.flush();
        List<EMSBlockListener> free = new ArrayList<EMSBlockListener>();
        int id;
        while ((id = dis.readInt()) != END)
        {
            EMSBlockListener listener = queue.getBlockListener(id);
            // IDs with no local listener are ignored.
            if (listener != null)
            {
                free.add(listener);
            }
        }
        for (EMSBlockListener listener : free)
        {
            listener.free();
        }
    }

    /**
     * Synchronized so that only the first failing loop shuts down. The socket check ignores
     * failures that come from loops of an older socket.
     */
    private synchronized void reconnect(EMSSocket sock)
    {
        if (!stop && socket == sock)
        {
            stop();
            queue.notifyBlockListenerForLostConnection();
            transporter.setConnected(false);
        }
    }

    /**
     * Calling it directly closes the socket and clears the queue, but neither notifies listeners
     * nor marks the transporter disconnected; only `reconnect` does that.
     */
    public void stop()
    {
        stop = true;
        if (socket != null)
        {
            socket.close();
        }
        if (queue != null)
        {
            queue.clear();
            queue.free();
        }
    }

    /**
     * Reads the type and transaction ID with `IOUtil.readLen` and picks the first flag whose bits
     * are all set in the type, in the fixed order below. A type that carries several flags
     * therefore maps to the earliest one. Only the data block receives the raw type value. An
     * unknown type throws `IllegalArgumentException`, which the reader loop's `Throwable` catch
     * turns into a `reconnect`.
     */
    private EMSBlock dispatchBlock(DataInputStream dis) throws IOException
    {
        int type = IOUtil.readLen(dis);
        int transactionId = IOUtil.readLen(dis);
        EMSBlock o = null;
        if ((type & EMSBlock.RESERVE_MEDIA_ID) == EMSBlock.RESERVE_MEDIA_ID)
        {
            o = new EMSBlockReserveMediaID();
        }
        else
            if ((type & EMSBlock.LOAD_MEDIA_INFO) == EMSBlock.LOAD_MEDIA_INFO)
            {
                o = new EMSBlockLoadMediaInfo();
            }
            else
                if ((type & EMSBlock.LOAD_MEDIA_INFO_RESULT) == EMSBlock.LOAD_MEDIA_INFO_RESULT)
                {
                    o = new EMSBlockLoadMediaInfoResult();
                }
                else
                    if ((type & EMSBlock.LOAD_RESOURCE) == EMSBlock.LOAD_RESOURCE)
                    {
                        o = new EMSBlockLoadResource();
                    }
                    else
                        if ((type & EMSBlock.SAVE_RESOURCE_RESULT) == EMSBlock.SAVE_RESOURCE_RESULT)
                        {
                            o = new EMSBlockSaveResourceResult();
                        }
                        else
                            if ((type & EMSBlock.SAVE_RESOURCE_DONE) == EMSBlock.SAVE_RESOURCE_DONE)
                            {
                                o = new EMSBlockSaveResourceDone();
                            }
                            else
                                if ((type & EMSBlock.COPY_RESOURCE_RESULT) == EMSBlock.COPY_RESOURCE_RESULT)
                                {
                                    o = new EMSBlockCopyResourceResult();
                                }
                                else
                                    if ((type & EMSBlock.AVAILABLE_DIG_ALGORITHMS_RESULT) == EMSBlock.AVAILABLE_DIG_ALGORITHMS_RESULT)
                                    {
                                        o = new EMSBlockAvailableDigAlgorithmsResult();
                                    }
                                    else
                                        if ((type & EMSBlock.DATA) == EMSBlock.DATA)
                                        {
                                            o = new EMSBlockData(type);
                                        }
                                        else
                                            if ((type & EMSBlock.DONE) == EMSBlock.DONE)
                                            {
                                                o = new EMSBlockDone();
                                            }
                                            else
                                                if ((type & EMSBlock.ERROR) == EMSBlock.ERROR)
                                                {
                                                    o = new EMSBlockError();
                                                }
                                                else
                                                    if ((type & EMSBlock.CLOSE) == EMSBlock.CLOSE)
                                                    {
                                                        o = new EMSBlockClose();
                                                    }
                                                    else
                                                        if ((type & EMSBlock.NEXT) == EMSBlock.NEXT)
                                                        {
                                                            o = new EMSBlockNext();
                                                        }

        // Only the header is applied here; the caller reads the body.
        if (o != null)
        {
            o.setTransactionId(transactionId);
            return o;
        }
        throw new IllegalArgumentException("Wrong EMS protocol. Type = " + type);
    }
}
