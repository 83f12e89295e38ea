package so.ems.cshared.transporter;

import so.ems.EMSResourceIO;

/**
 * Transporter that transports resources.
 * @param <T> Type of Transport.
 */
public interface EMSResourceTransporter<T extends EMSResourceTransporter<T>> extends EMSResourceIO{
  /**
   * Is fished own of copy.
   * @return true if process is finished.
   */
  public boolean isFinished();
  
  /**
   * Get average speed in bites per second.
   * @return average speed im bp/s.
   */
  public double getAverageSpeed();
  
  /**
   * Get current transport speed.
   * @return transport (download/upload) speed.
   */
  public double getCurrentSpeed(); 
  
  
  /**
   * Returns error.
   * @return Error that has been risen. If not null the transport is not finished.
   */
  public String getError();
  
  /**
   * Add transport listener.
   * @param listener
   */
  public void addListener(EMSResourceTransporterListener<T> listener);
  
  /**
   * Remove transport listener.
   * @param listener
   */
  public void removeListener(EMSResourceTransporterListener<T> listener);
}
