package so.ems.cshared.transporter;

/**
 * EMS client transaction listener.
 */
public interface EMSClientTransactionListener {

  /**
   * This event is fired when freeTransaction method is called.
   * 
   * @param emsClientTransaction
   */
  public void freeTransaction(EMSClientTransaction emsClientTransaction);

}
