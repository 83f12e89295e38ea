package so.ems.cshared.transporter;

import so.ems.EMSDigitSignature;

/**
 * Upload of resource to ems server.
 */
public interface EMSResourceUploader extends EMSResourceTransporter<EMSResourceUploader> {

  /**
   * Gets new resource id.
   *
   * @return resource id.
   */
  public Number getResourceId();

  /**
   * Gets resource signature.
   *
   * @return signature.
   */
  public EMSDigitSignature getSignature();
}
