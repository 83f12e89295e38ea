/*
 * Declares the platform hooks FileOpWorker loads through ServiceLoader: creating workers, showing
 * error dialogs and opening files.
 */
package so.ems.cshared.util;

import java.io.File;
import java.io.IOException;

public interface FileOpWorkerSpi {

    /**
     * @return the worker
     */
    FileOpWorker.Worker createWorker();

    void showConfirmDialog(String errorMessage, String errorTitle);

    void viewFile(File file)
            throws IOException;
}
