package so.ems.cshared.transporter;

import java.io.File;

/**
 * Loading of the resource form server.
 */
public interface EMSResourceLoader extends EMSResourceTransporter<EMSResourceLoader>{

  /**
   * Gets loaded resource file
   * @return resource file.
   */
  File getResourceFile();    
}
