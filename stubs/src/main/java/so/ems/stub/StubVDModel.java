// Stands in for the desktop client's EMS model of a document: registers the model's rules with the
// document, counts the blocks of the document's final action, and gives the final verification
// dialogs, which answer with the option set beforehand by answerNextDialog, or else wait until the
// library's own thread clicks one of their buttons.
package so.ems.stub;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import so.ems.cshared.model.AbstractEMSVDModel;
import so.ems.cshared.model.task.EMSFldTableRow;
import so.ems.cshared.model.task.Status;
import so.kernel.core.Document;
import so.kernel.core.Operation;

public class StubVDModel extends AbstractEMSVDModel {

    private final AtomicReference<Integer> answer = new AtomicReference<>();
    private final AtomicInteger blocks = new AtomicInteger();
    private final AtomicInteger unblocks = new AtomicInteger();

    public StubVDModel(Document doc) {
        super(doc);
        init(doc);
        doc.addCloseRule(new CloseDocument() {
        });
    }

    /** The index of the option that the next dialog answers with. */
    public void answerNextDialog(int option) {
        answer.set(option);
    }

    /** How many times the final action has been blocked. */
    public int getBlocks() {
        return blocks.get();
    }

    /** How many times the final action has been unblocked. */
    public int getUnblocks() {
        return unblocks.get();
    }

    @Override
    protected boolean canFree() {
        return true;
    }

    @Override
    protected void blockVDFinalAction() {
        blocks.incrementAndGet();
    }

    @Override
    protected void unblockVDFinalAction() {
        unblocks.incrementAndGet();
    }

    @Override
    protected FVAction createStartFVAction(String actionButton, String messagePattern, Operation finalAction, Status... status) {
        return new StartAction(actionButton, messagePattern, finalAction, status);
    }

    @Override
    protected FVAction createUploadingFVAction(String actionButton, String messagePattern, Operation finalAction, Status... status) {
        return new UploadingAction(actionButton, messagePattern, finalAction, status);
    }

    /** A dialog of the desktop: prints itself and answers. */
    private final class Dialog {

        private final BlockingQueue<Object> clicks = new LinkedBlockingQueue<>();

        int show(Object message, String title, Object[] options) {
            System.out.println("[" + title + "] " + (message instanceof Object[] ? Arrays.toString((Object[]) message) : message)
                    + " " + Arrays.toString(options));
            Integer preset = answer.getAndSet(null);
            try {
                return preset != null ? preset : Arrays.asList(options).indexOf(clicks.take());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        Thread start(Runnable task) {
            Thread thread = new Thread(task);
            thread.start();
            return thread;
        }
    }

    /** A button of a dialog. */
    private static final class Button {

        private final String text;

        Button(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final class StartAction extends AbstractStartFVAction {

        private final Dialog dialog = new Dialog();

        StartAction(String actionButton, String messagePattern, Operation finalAction, Status... status) {
            super(actionButton, messagePattern, finalAction, status);
        }

        @Override
        protected int showDialog(List<EMSFldTableRow> rows, String message, String title, Object[] options) {
            return dialog.show(message, title, options);
        }

        @Override
        protected int showOptionDialog(Object message, String title, Object[] options) {
            return dialog.show(message, title, options);
        }

        @Override
        protected Object getUIObject(String text) {
            return new Button(text);
        }

        @Override
        protected void doClick(Object button) {
            dialog.clicks.add(button);
        }

        @Override
        protected void setEnabled(Object button, boolean enabled) {
        }

        @Override
        protected Thread startTaks(Runnable task) {
            return dialog.start(task);
        }

        @Override
        protected Object createProgress(int minimum, int maximum) {
            return new Button(minimum + " %");
        }

        @Override
        protected void setProgerss(int progress, String text) {
        }
    }

    private final class UploadingAction extends AbstractUploadingFVAction {

        private final Dialog dialog = new Dialog();

        UploadingAction(String actionButton, String messagePattern, Operation finalAction, Status... status) {
            super(actionButton, messagePattern, finalAction, status);
        }

        @Override
        protected int showOptionDialog(Object message, String title, Object[] options) {
            return dialog.show(message, title, options);
        }

        @Override
        protected Object getUIObject(String text) {
            return new Button(text);
        }

        @Override
        protected void doClick(Object button) {
            dialog.clicks.add(button);
        }

        @Override
        protected void setEnabled(Object button, boolean enabled) {
        }

        @Override
        protected Thread startTaks(Runnable task) {
            return dialog.start(task);
        }

        @Override
        protected Object createProgress(int minimum, int maximum) {
            return new Button(minimum + " %");
        }

        @Override
        protected void setProgerss(int progress, String text) {
        }
    }
}
