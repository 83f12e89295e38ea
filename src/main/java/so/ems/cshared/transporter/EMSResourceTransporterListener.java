package so.ems.cshared.transporter;

/**
 * Listener for resource transport events.
 * @param <T> Type of transport.
 */
public interface EMSResourceTransporterListener<T extends EMSResourceTransporter> {
  /**
   * This methdod is called when tans[ort is finished. 
   * @param transport the transport.
   */
  public void finished(T transport);
  
  /**
   * This method is called on io activity.
   * @param transport the transport.
   */
  public void ioActivity(T transport);
  
  
  /**
   * This method is called on error during transport.
   * @param transport the transport.
   * @param error The error.
   */
  public void error(T transport, Throwable error);  
}
