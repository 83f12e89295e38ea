/*
 * Keeps a single client-side transport shared by all EMS transactions. Transactions are built
 * lazily per id in a concurrent map. The first one opens a server channel through the SPI found by
 * ServiceLoader and starts a ConnectionHandler thread, and releasing the last one stops the
 * channel. The handler waits on this object's monitor while connected; once setConnected(false) is
 * called, it reopens the channel and rechecks the transactions, retrying every 20 seconds until it
 * succeeds or the transport stops. The ReentrantLock serializes channel setup, reconnects and
 * transaction release, while the monitor guards the connected flag.
 */
package so.ems.cshared.transporter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.VTId;
import so.ems.blocks.EMSBlockQueue;
import so.ems.cshared.transporter.def.EMSClientChannel;
import so.ems.cshared.transporter.def.EMSClientTransactionImpl;
import so.ems.transporter.EMSTransportInfo;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.util.DebugOutput;
import so.util.ThreadPool;
import so.util.concurrent.Builder;
import so.util.concurrent.LazyConcurrentSkipListMap;
import so.util.concurrent.LazyMap;

/**
 * Transport on the client side.
 */
public final class EMSClientTransporter {
  /**
   * At 20 or above, INFO lines are logged for channel open and stop, handler events and
   * transaction release.
   */
  static int logLevel = DebugOutput.parseLevel(getLogLevel());

  private static String getLogLevel() {
    return System.getProperty("so.ems.transport.logLevel");
  }

  private final Lock lock = new ReentrantLock();
  private static final EMSClientTransporterSpi TRANSPORTER_SPI = createSpi();

  /**
   * Takes the first provider ServiceLoader finds; with none, class initialization fails and the
   * transporter cannot be used.
   */
  private static EMSClientTransporterSpi createSpi(){
    final ServiceLoader<EMSClientTransporterSpi> sl = ServiceLoader.load(EMSClientTransporterSpi.class);
    final Iterator iterator = sl.iterator();
    if(iterator.hasNext()){
      final EMSClientTransporterSpi plugin = (EMSClientTransporterSpi) iterator.next();
      return plugin;
    }
    throw new IllegalStateException("EMSClientTransactionSpi is not plugged into the system. Can not continue.");
  }
  private static final EMSClientTransporter transporter = new EMSClientTransporter();
  /**
   * Each created transaction, when freed, removes itself under the lock, which closes the
   * transport if it was the last one.
   */
  private final LazyMap<VTId, EMSClientTransaction> transactions = new LazyConcurrentSkipListMap<VTId, EMSClientTransaction>(new Builder<VTId, EMSClientTransaction>() {

    @Override
    public EMSClientTransaction make(VTId key) throws RemoteException, ServerTemporaryOutException {
      return new EMSClientTransactionImpl(key) {
        @Override
        public void freeTransaction() {
          lock.lock();
          try {
            super.freeTransaction();
            EMSClientTransporter.this.freeTransaction(getID(), this);
          } finally {
            lock.unlock();
            if (logLevel >= 20) {
              Logger.getLogger(EMSClientTransporter.class.getName()).log(Level.INFO, "Remove EMS Transaction. Count = " + transactions.size());
            }
          }
        }
      };
    }
  });
  
  private EMSClientChannel channel;
  /**
   * Volatile because the handler thread compares itself to it; replacing or clearing it ends an
   * older handler's loop.
   */
  private volatile ConnectionHandler handler;
  private boolean stop = false;
  private boolean isConnected =true;
  
  private EMSClientTransporter(){
    
  }
  
  /**
   * Returns instance of client transporter.
   * @return client transporter.
   */
  public static EMSClientTransporter getInstance(){
    return transporter;
  }
  
  /**
   * Gets the block queue
   * @return block queue.
   */
  public EMSBlockQueue getEMSChannelQueue() {
    return channel.getChannelQueue();
  }


  /**
   * Removes the entry only while it still maps to this instance; an empty map means no transaction
   * needs the channel.
   */
  void freeTransaction(VTId id, EMSClientTransaction emsClientTransaction){
    transactions.remove(id, emsClientTransaction);
    boolean transportChannelNotNeeded = transactions.isEmpty();
    if (transportChannelNotNeeded){
      freeTransport();
    }
  }

  /**
   * Get transaction for new id. If no more transactions exist, then initialize transport.
   * @param id The id.
   * @return the transaction.
   * @throws RemoteException on network problem.
   * @throws ServerTemporaryOutException on server temporary problem.
   */
  public EMSClientTransaction getTransaction(VTId id) throws RemoteException, ServerTemporaryOutException{
    EMSClientTransaction rval;
    lock.lock();
    try{
      // The first transaction after an empty map resets the flags, opens the channel and starts a
      // fresh handler; assigning handler makes any older handler exit. If initialize throws,
      // nothing is started and the exception leaves after the lock is released.
      boolean transportChannelClosed = transactions.isEmpty();
      if (transportChannelClosed){
        stop = false;
        isConnected = true;
        initialize(id.getBinderName());
        ThreadPool.startThread(5, handler = new ConnectionHandler(id.getBinderName()));
      }
      rval = transactions.getAndCreateIfAbsent(id);      
    } finally {
      lock.unlock();                
    }
    
    // A null result means the builder failed; its stored exception is rethrown by type, and other
    // checked exceptions are wrapped in RemoteException. When none was stored, the lookup is
    // repeated.
    if (rval == null){
     final Throwable ex = transactions.getExceptionAndClear(id);     
     if (ex instanceof RemoteException){
        throw (RemoteException)ex;
     } else  if (ex instanceof ServerTemporaryOutException){
        throw (ServerTemporaryOutException)ex;
     } else if (ex instanceof RuntimeException){
        throw (RuntimeException)ex;
     } else if (ex instanceof RemoteException){
        throw (RemoteException)ex;
     } else if (ex instanceof Error){
        throw (Error)ex;
     } else if (ex != null){
        throw new RemoteException("Internal Error",ex);
     } 
    
     //Call getTransaction again.
     return getTransaction(id);
    }    
    return rval;
  }
  
  private void initialize(final String binderName) throws RemoteException, ServerTemporaryOutException{
    boolean firstConnection = false;
    // The channel is reused across reconnects and recreated only after freeTransport;
    // firstConnection tells the request which case applies.
    if (channel == null){
      channel = new EMSClientChannel(this);
      firstConnection = true;
    }
    Object serverChannelRequestResult = requestServerChannel(binderName, firstConnection);
    if (serverChannelRequestResult != null) {
        TRANSPORTER_SPI.startChannel(channel, serverChannelRequestResult);
        if (logLevel >= 20) {
            Logger.getLogger(EMSClientTransporter.class.getName()).log(Level.INFO, "EMS Transport Chanel Opened.");
        }
    }else{
        // A null server reply marks the transport disconnected, waking the handler's wait, and
        // fails the call.
        setConnected(false);
        throw new RemoteException("EMS server channel request fail!");
    }
  }
  
  /**
   * Sends the user, the first-connection flag and the internal ids of every open transaction to
   * the binder through the SPI, and returns the content of the reply's data set.
   */
  private Object requestServerChannel(final String binderName, boolean firstConnection) throws RemoteException,
        ServerTemporaryOutException{
        
        final EMSTransportInfo emsTransportInfo = TRANSPORTER_SPI.getEMSTransportInfo();
        if (emsTransportInfo.getUserId() == null){
            throw new RemoteException("User is not set. Can't initialize connection to the server.");
        }
        emsTransportInfo.setFirstConnection(firstConnection);
        emsTransportInfo.setTransactionIds(getTransactionIds());
        final DataSet dataSet = new DataSet();
        dataSet.tryToSetContent(emsTransportInfo);
        final KernelEvent requestEvent = new KernelEvent(dataSet, 1);        
        final KernelEvent responseEvent = TRANSPORTER_SPI.applyClientEvent(binderName, requestEvent);
        return responseEvent.getCurrentDataSet().getContent();
  }

  private void freeTransport(){
    // Logs only once, since stop is still false on the first call.
    if (logLevel >= 20 && !stop) {
      Logger.getLogger(EMSClientTransporter.class.getName()).log(Level.INFO, "EMS Transport Channel Stopped.");
    }
    // Setting stop and clearing handler ends the handler loop, and setConnected(false) wakes the
    // handler from its wait so it can see that. Dropping the channel makes the next getTransaction
    // open a new one.
    stop = true;
    handler = null;
    if (channel != null) {
      channel.stop();
      channel = null;
    }    
    setConnected(false);    
  }

    /**
     * Sets status of the connection
     *
     * @param isConnected connection state 
     */
  public synchronized void setConnected(boolean isConnected){
    this.isConnected =isConnected;
    // Wakes every thread blocked in isConnected().
    notifyAll();        
  }
  
  /**
   * Checks is the connection is active.
   * @throws RemoteException 
   */
  public synchronized void checkConnection() throws RemoteException {
     if (!this.isConnected){
        throw new RemoteException("There is no connection to the server.");
     }
  }

  // Blocks while the connection is up and returns once it is lost.
  private synchronized boolean isConnected() {
    // The loop exits only when the flag is false, so false is always returned; interrupts are
    // logged and the wait goes on.
    while (isConnected) {
      try {
        wait();
      } catch (InterruptedException ex) {
        final Logger logger = Logger.getLogger(EMSClientTransporter.class.getName());
        logger.log(Level.FINE, "", ex);
      }
    }

    return isConnected;
  }

  private class ConnectionHandler implements Runnable {

    private String binderName;

    ConnectionHandler(String binderName) {
      this.binderName = binderName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {

      // Each pass blocks until the connection is lost, then retries unless the transport was
      // stopped or this handler was replaced in the meantime; freeTransport also clears the flag,
      // hence the repeated check. A failed attempt waits 20 seconds before the next.
      while (!stop && handler == this) {
        if (!isConnected() && !stop && handler == this) {
          try {
            tryToReconnect(binderName);
            setConnected(true);
            if (logLevel >= 20) {
              Logger.getLogger(EMSClientTransporter.class.getName()).log(Level.INFO, "EMS Connection Handler restore connection.");
            }
          } catch (RemoteException remoteExc) {
            sleep();
          } catch (ServerTemporaryOutException serverTempOutExc) {
            sleep();
          }
        }
      }
      if (logLevel >= 20) {
        Logger.getLogger(EMSClientTransporter.class.getName()).log(Level.INFO, "EMS Connection Handler stopped.");
      }
    }

    /**
     * Holds the same lock as getTransaction and freeTransaction, so a reconnect cannot interleave
     * with opening or releasing transactions.
     */
    private void tryToReconnect(String binderName) throws RemoteException, ServerTemporaryOutException {
      lock.lock();
      try {
        initialize(binderName);
        checkTransactions();
      } finally{        
        lock.unlock();
      }
    }

    private void checkTransactions() throws RemoteException {
      // Each open transaction is checked after the channel is reopened; the first RemoteException
      // counts as a failed reconnect.
      for (EMSClientTransaction transaction : transactions.values()) {
        transaction.checkTransaction();
      }
    }

    private void sleep() {
      try {
        Thread.sleep(20000);
      } catch (InterruptedException ex) {
        // Interruption is ignored.
      }
    }
  }
  /**
   * Internal ids of every open transaction, sent with each channel request.
   */
  private List getTransactionIds(){
    List<Integer> result = new ArrayList<>();
    for(EMSClientTransaction transaction:transactions.values()){
      result.add(transaction.getInternalTransactionID());
    }
    return result;
  }
}
