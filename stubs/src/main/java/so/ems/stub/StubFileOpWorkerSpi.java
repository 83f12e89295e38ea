// Stands in for the desktop client's FileOpWorkerSpi: the copy runs on a thread of its own, the
// confirm dialog prints its title and message, and viewFile stands in for "open with its
// application": it prints which file it opens and keeps the last one.
package so.ems.stub;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.cshared.util.FileOpWorker;
import so.ems.cshared.util.FileOpWorkerSpi;

public class StubFileOpWorkerSpi implements FileOpWorkerSpi {

    private static volatile File lastViewed;
    private static volatile String lastDialogTitle;

    public static File getLastViewed() {
        return lastViewed;
    }

    public static String getLastDialogTitle() {
        return lastDialogTitle;
    }

    @Override
    public FileOpWorker.Worker createWorker() {
        return new FileOpWorker.Worker() {

            @Override
            public void execute(Callable<Boolean> task) {
                new Thread(() -> {
                    try {
                        task.call();
                    } catch (Exception ex) {
                        Logger.getLogger(StubFileOpWorkerSpi.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }).start();
            }

            @Override
            public void showConfirmDialog(String message, String title) {
                StubFileOpWorkerSpi.this.showConfirmDialog(message, title);
            }
        };
    }

    @Override
    public void showConfirmDialog(String errorMessage, String errorTitle) {
        System.out.println("[" + errorTitle + "] " + errorMessage);
        lastDialogTitle = errorTitle;
    }

    @Override
    public void viewFile(File file) {
        System.out.println("Opening " + file.getAbsolutePath());
        lastViewed = file;
    }
}
