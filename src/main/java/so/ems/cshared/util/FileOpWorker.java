/*
 * Copies a file in the background and, if asked, opens the copy with its associated application.
 * The platform parts, namely running the task, showing dialogs and opening files, come from a
 * FileOpWorkerSpi found by ServiceLoader once when the class is initialised. Each instance gets a
 * Worker from that provider, and execute() hands it a Callable that copies the file and then views
 * it. Failures appear as localised dialog messages or are logged.
 */
package so.ems.cshared.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.i18n.IntlFormat;
import so.i18n.IntlObj;

public final class FileOpWorker {

    /**
     * If no provider is registered, class initialisation fails with the IllegalStateException
     * thrown below.
     */
    private static final FileOpWorkerSpi SPI = createFileOpWorkerSpi();
    private final File src;
    private final File dest;
    private final boolean view;
    private final Worker worker;
    private final Callable<Boolean> task;

    private static FileOpWorkerSpi createFileOpWorkerSpi() {
        FileOpWorkerSpi spi = null;
        ServiceLoader<FileOpWorkerSpi> loader = ServiceLoader.
                load(FileOpWorkerSpi.class);
        // The loop stops at the first provider found, so with several providers the first one
        // listed wins.
        for (Iterator<FileOpWorkerSpi> it = loader.iterator(); spi == null &&
                it.hasNext();) {
            spi = it.next();
        }
        if (spi == null) {
            throw new IllegalStateException(
                    "Wrong configuration missing service for FileOpWorkerSpi");
        }
        return spi;
    }

    public FileOpWorker(File srcFile, File destFile, boolean view) {
        src = srcFile;
        dest = destFile;
        this.view = view;
        // Nothing is copied until execute() hands this task to the worker.
        task = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return doInBackground();
            }
        };
        worker = SPI.createWorker();
    }

    public void execute() {
        worker.execute(task);
    }

    private Boolean doInBackground() {
        boolean rval = copyFile(src, dest);
        // Opening is attempted only after a successful copy.
        if(rval && view){
            viewFile(dest);
        }
        return rval;
    }

    /**
     * Returns true only when every byte was copied and the output was closed. SecurityException
     * and FileNotFoundException are shown through the worker's dialog, other IOExceptions are only
     * logged, and each of these returns false; the input stream is always closed in the outer
     * finally.
     */
    protected boolean copyFile(File src, File dest) {
        FileInputStream in = null;
        try {
            try {
                in = new FileInputStream(src);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(dest);
                    copy(in.getChannel(), out.getChannel());
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
                return true;
            } catch (SecurityException se) {
                final String errorMessage = lng("Cannot read file \"{0}\".",
                        new Object[]{dest.getAbsolutePath()});
                final String errorTitle = translate("No read access to the file");
                worker.showConfirmDialog(errorMessage, errorTitle);
            } catch (FileNotFoundException fnf) {
                final String errorMessage = lng("Cannot create file \"{0}\".",
                        new Object[]{fnf.getMessage()});
                final String errorTitle = translate("Cannot create file");
                worker.showConfirmDialog(errorMessage, errorTitle);
            } catch (IOException ex) {
                Logger.getLogger(FileOpWorker.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Logger.getLogger(FileOpWorker.class.getName()).log(
                            Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * transferFrom may move fewer bytes than requested, so the loop advances until the source
     * size, read once, is reached: for a 5000-byte file a first transfer of 4096 leaves pos 4096
     * and count 904.
     */
    private void copy(FileChannel src, FileChannel dest) throws IOException {
        long count = src.size();
        long pos = 0;
        while (count > 0) {
            long savedBytes = dest.transferFrom(src, pos, count);
            pos += savedBytes;
            count -= savedBytes;
        }
    }

    /**
     * Static, so it can run without a copy. The failure reason is appended to a line naming the
     * file, and the result is shown through the provider's dialog rather than a worker's.
     */
    public static void viewFile(File file) {
        String errorMessage = "";
        String errorTitle = "";
        try {
            SPI.viewFile(file);
            return;
        } catch (IOException io) {
            errorMessage = translate(
                    "Specified file has no associated application or the associated application fails to be launched.");
        } catch (SecurityException se) {
            errorMessage = translate(
                    "Security manager exists and denies read access to the file.");
        } catch (UnsupportedOperationException uoe) {
            errorMessage = translate(
                    "Current platform does not support the OPEN action.");
        }
        errorMessage =
                lng("File with name \"{0}\" cannot be opened. \n", new Object[]{file.
                    getAbsolutePath()}) + errorMessage;
        errorTitle = translate("File cannot be opened");
        SPI.showConfirmDialog(errorMessage, errorTitle);
    }

    /**
     * Formats a message with arguments under the "EMS" bundle name; translate uses the same name
     * without arguments.
     */
    private static String lng(final String name, final Object args) {
        return IntlFormat.createMessage("EMS", name, args);
    }

    private static String translate(final String name) {
        return IntlObj.createMessage("EMS", name);
    }

    /**
     * Supplied by the provider for each instance: it runs the copy task and shows copy errors.
     */
    public interface Worker {

        void execute(Callable<Boolean> task);

        void showConfirmDialog(String message, String title);
    }
}
