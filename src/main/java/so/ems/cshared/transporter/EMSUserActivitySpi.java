package so.ems.cshared.transporter;

/**
 * In case of login modules used, that timeout user. Then this event has. to be fired.
 */
public interface EMSUserActivitySpi {
  
  /**
   * Signals that user activity is performed.
   */
  public void userActivity();
  
}
