package so.ems.cshared.util;

import java.io.File;

public interface FileUtilitySpi {

    /**
     * Gets temporary folder where files can be created.
     *
     * @return temporary folder
     */
    File getTempFolder();
}
