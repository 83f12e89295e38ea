package so.ems.cshared.transporter;

import java.io.File;
import java.rmi.RemoteException;
import java.util.List;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.VTId;

/**
 * Client side transaction for EMS.
 */
public interface EMSClientTransaction {
  /**
   * Reserve new multimedia for resource handling.
   * @return The id of new multimedia.
   * @throws RemoteException in case of network problem.
   */
  public Number reserveMediaId() throws RemoteException;
  
  /**
   * Loads multimedia information for existing multimedia object.
   * @param mediaId The id of multimedia for which the information has to be read.
   * @return Multimedia information.
   * @throws RemoteException in case of network problem.
   */
  public MultimediaInfo loadMediaInfo(Number mediaId) throws RemoteException;
  
  /**
   * Load resource to local file.
   * @param multimediaInfo Multimedia info.
   * @param resourceInfo Resource information.
   * @return loader for downloading selected resource.
   * @throws RemoteException in case of network problem.
   */
  public EMSResourceLoader loadResource(MultimediaInfo multimediaInfo,EMSResourceInfo resourceInfo) throws RemoteException;
  
  /**
   * Save file to server.
   * @param multimediaInfo Multimedia info.
   * @param resourceInfo Resource information.
   * @param file the file to save.
   * @return uploader for uploading selected resource.
   * @throws RemoteException in case of network problem.
   */
  public EMSResourceUploader saveResource(MultimediaInfo multimediaInfo, EMSResourceInfo resourceInfo, File file) throws RemoteException;
  
  /**
   * Copy exist resource to new one
   * @param newFileName new file name.
   * @param resourceInfo resource to copy.
   * @return new resource Id.
   * @throws RemoteException in case of network problem.
   */
  Number copyResource(final String newFileName, EMSResourceInfo resourceInfo) throws RemoteException;
  
  //TODO Check usage. If you do not need it then remove this method.
  /**
   * Get available digit algorithms from server.
   * @return the available digit algorithms.
   * @throws RemoteException in case of network problem.
   */
  public List<String> getAvailableDigitAlgorithms() throws RemoteException;
  
  /**
   * Release transaction.
   */
  public void freeTransaction();
  
  /**
   * Check transaction on the server side.
   * @throws RemoteException
   */
  public void checkTransaction() throws RemoteException;
  
  //TODO Check usage.  If you do not need it then remove this method.
  /**
   * Transaction id is needed for reconnecting.
   * @return the transaction id.
   */
  public VTId getID();

  // TODO Reflect handling on tranport level. 
  /**
   * Returns internal transaction id. This Id is used only for initialization. 
   */
  public int getInternalTransactionID();
}
