/*
 * Tests the document-side model of media fields against the shared EMSServerStub: each document
 * gets one StubVDModel, whose field table models hold one row per resource of the media whose id
 * is stored in a Data value. The storeMedia helper uploads files through a fresh document and
 * commits the media on the server, and the tests then open that id in other documents to download,
 * verify, save, view, pause, copy or remove rows. Other tests drive Document.commit to check how
 * it treats running, unstarted and unfinished uploads. Every document made here is closed after
 * each test, and the block-delay property is cleared so that a slowed transfer does not carry into
 * later tests.
 */
package so.ems.cshared.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.convertor.EMSTypeConvertor;
import so.ems.cshared.TestHost;
import so.ems.cshared.model.task.AbstractTaskWorker;
import so.ems.cshared.model.task.EMSFldTableModel;
import so.ems.cshared.model.task.EMSFldTableRow;
import so.ems.cshared.model.task.ResourceActionFactory;
import so.ems.cshared.model.task.ResourceActions;
import so.ems.cshared.model.task.Status;
import so.ems.cshared.model.task.download.DownloadTask;
import so.ems.cshared.model.task.upload.UploadTask;
import so.ems.stub.EMSServerStub;
import so.ems.stub.StubFileOpWorkerSpi;
import so.ems.stub.StubVDModel;
import so.i18n.IntlObj;
import so.kernel.core.Data;
import so.kernel.core.Document;
import so.kernel.core.Operation;
import so.kernel.core.Transaction;
import so.util.Context;

class DocumentModelTest {

    /**
     * Content that is not a Number converts to null instead of failing with a ClassCastException.
     */
    private static final EMSTypeConvertor CONVERTOR = content -> content instanceof Number ? (Number) content : null;
    private EMSServerStub server;
    /**
     * Closing a document frees its server transaction, as closingDocumentFreesTransaction checks,
     * so these documents are closed after each test on the shared server.
     */
    private final List<Document> documents = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // The server is shared by all tests, so counts such as open transactions are compared with
        // a value read inside the test, not with zero.
        server = TestHost.server();
    }

    @AfterEach
    void closeDocuments() {
        documents.forEach(Document::close);
        System.clearProperty("so.ems.stub.blockDelay");
    }

    private Document document() {
        Document doc = new Document(new Transaction("binder"));
        documents.add(doc);
        return doc;
    }

    private static StubVDModel model(Document doc) {
        return (StubVDModel) EMSVDModelProvider.getInstance().getModel(doc, StubVDModel.class);
    }

    private static EMSFldTableModel field(Document doc, Object content) {
        // Stores the content under "photos" and opens the field table for that Data: null gives a
        // new, mutable field with no rows, while a committed media id gives one row per stored
        // resource.
        return model(doc).getFieldTableModel(doc.setData("photos", content), CONVERTOR);
    }

    private static boolean run(EMSFldTableRow row) throws Exception {
        // Waits at most 20 seconds; the Boolean is the run's success, and it is false for a run
        // that was paused or stopped.
        return row.start().get(20, TimeUnit.SECONDS);
    }

    /** Uploads the files into a new media through a document and commits it; the media's id. */
    private Number storeMedia(File... files) throws Exception {
        // A fresh document is used so that the upload rows never show up in the document the test
        // itself works with.
        EMSFldTableModel table = field(document(), null);
        for (File file : files) {
            assertTrue(run(table.createRow(file)));
        }
        // The commit info holds only finished uploads; committing it on the server makes the media
        // loadable by id from any document.
        MultimediaInfo info = table.getFldModel().getMultimediaInfoForCommit();
        server.commit(info);
        return info.getMediaId();
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    void providesOneModelPerDocument() {
        Document doc = document();
        StubVDModel model = model(doc);
        assertSame(model, model(doc));
        assertNotSame(model, model(document()));
    }

    @Test
    void opensFieldWithRowPerResource() throws Exception {
        File a = TestHost.file("a.txt", 1000);
        File b = TestHost.file("b.png", 2000);
        Number mediaId = storeMedia(a, b);
        Document doc = document();
        EMSFldTableModel table = field(doc, mediaId);
        // Rows keep the upload order, so index 1 is b.png with its 2000 bytes under "!FileLenght".
        assertEquals(2, table.size());
        EMSFldTableRow row = table.get(1);
        assertEquals(Arrays.asList("b.png", 2000, mediaId), Arrays.asList(row.getFileName(),
                row.getContext().get("!FileLenght"), row.getContext().get("!MediaID")));
        // A field opened on committed media is not mutable; uploadsLocalFile shows that uploading
        // into one moves it to a new media id.
        assertFalse(model(doc).getFldModel(mediaId).isMutableModel());
        assertSame(table, model(doc).getFldTableModel(mediaId));

        Data empty = doc.setData("empty", null);
        // The same Data gives back the cached table, while another empty Data reserves a different
        // media id.
        EMSFldTableModel created = model(doc).createFldTableModel(empty);
        assertSame(created, model(doc).createFldTableModel(empty));
        assertNotEquals(created.getFldModel().getMediaId(), model(doc).createFldTableModel(doc.setData("other", null)).getFldModel().getMediaId());
        // The unknown id reaches the caller as an UncheckedIOException whose cause carries the
        // server's message.
        UncheckedIOException unknown = assertThrows(UncheckedIOException.class, () -> field(document(), -1L).size());
        assertEquals("Unknown media -1.", unknown.getCause().getMessage());
    }

    @Test
    void downloadsAndVerifiesRow() throws Exception {
        File file = TestHost.file("c.bin", 30000);
        Number mediaId = storeMedia(file);
        EMSFldTableRow row = field(document(), mediaId).get(0);
        assertTrue(run(row));
        assertEquals(Arrays.asList(100, Status.FINISHED, Boolean.TRUE), Arrays.asList(row.getProgress(), row.getStatus(), row.getContext().get("!Verified")));
        // The copy in the temporary folder can still be growing after the future completes, so its
        // length is polled before bytes are compared.
        TestHost.await(() -> row.getFile() != null && row.getFile().length() == file.length(), "the copy in the temporary folder");
        assertArrayEquals(bytes(file), bytes(row.getFile()));

        EMSResourceInfo info = row.getEMSResModel().getResourceInfo();
        // Zeros of the same length replace the stored bytes, so a second download still completes
        // but fails verification and "!Verified" becomes FALSE.
        Files.write(new File(server.getFolder(), info.getId().toString()).toPath(), new byte[30000]);
        EMSFldTableRow tampered = field(document(), mediaId).get(0);
        assertTrue(run(tampered));
        assertEquals(Boolean.FALSE, tampered.getContext().get("!Verified"));
    }

    @Test
    void savesAndViewsDownloadedRow() throws Exception {
        File file = TestHost.file("d.bin", 20000);
        Number mediaId = storeMedia(file);
        File dest = new File(file.getParentFile(), "saved.bin");
        EMSFldTableRow row = field(document(), mediaId).get(0);
        // Actions set in the row context under the ResourceActions class run once the download
        // completes, here a save to dest and then a view, and both finish later, which is why they
        // are polled.
        ResourceActions actions = new ResourceActions();
        actions.add(ResourceActionFactory.getInstance().makeSaveAction(dest));
        actions.add(ResourceActionFactory.getInstance().makeViewAction());
        row.getContext().set(ResourceActions.class, actions);
        assertTrue(run(row));
        TestHost.await(() -> dest.length() == file.length(), "the saved file");
        assertArrayEquals(bytes(file), bytes(dest));
        // The view reaches StubFileOpWorkerSpi with the row's own downloaded file, which keeps the
        // resource's name d.bin.
        TestHost.await(() -> row.getFile() != null && row.getFile().equals(StubFileOpWorkerSpi.getLastViewed()), "the view");
        assertEquals("d.bin", row.getFile().getName());
    }

    @Test
    void uploadsLocalFile() throws Exception {
        File file = TestHost.file("e.txt", 25000);
        // The field starts from committed media holding old.txt; the upload gives it a new media
        // id but keeps the old row, so the table ends with two rows.
        Number mediaId = storeMedia(TestHost.file("old.txt", 10));
        EMSFldTableModel table = field(document(), mediaId);
        EMSFldTableRow row = table.createRow(file);
        assertTrue(run(row));
        assertEquals(100, row.getProgress());
        EMSResourceInfo info = row.getEMSResModel().getResourceInfo();
        assertNotNull(info.getId());
        assertNotNull(info.getDigitSignature());
        // The upload fills in the id, the signature, the MIME type and one hash sum per algorithm,
        // and each sum is checked against a digest computed here.
        assertEquals(Arrays.asList("e.txt", 25000, "text/plain"), Arrays.asList(info.getName(), info.getSize(), info.getMimeTypes().get(0)));
        for (String algorithm : Arrays.asList("SHA-256", "MD5")) {
            assertArrayEquals(MessageDigest.getInstance(algorithm).digest(bytes(file)), info.getHashSum(algorithm));
        }
        assertTrue(table.getFldModel().isMutableModel());
        assertNotEquals(mediaId, table.getFldModel().getMediaId());

        // The vetoing listener makes createRow throw before any row is added, so the count stays
        // at 2.
        table.addVetoableChangeListener(evt -> {
            throw new PropertyVetoException("no", evt);
        });
        assertThrows(PropertyVetoException.class, () -> table.createRow(file));
        assertEquals(2, table.size());
    }

    @Test
    void pausesStopsAndRestartsRow() throws Exception {
        File file = TestHost.file("f.bin", 300000);
        Number mediaId = storeMedia(file);
        // With 20 ms per block the 300000-byte download runs long enough to be paused and stopped
        // while the transfer is still under way.
        System.setProperty("so.ems.stub.blockDelay", "20");
        EMSFldTableRow row = field(document(), mediaId).get(0);
        Future<Boolean> future = row.start();
        // Waiting for the DownloadTask itself makes pause act on the transfer and not on an
        // earlier step of the row.
        TestHost.await(() -> row.getStatus() == Status.STARTED && row.getCurrentTask() instanceof DownloadTask, "the download");
        row.pause();
        assertEquals(Status.PAUSED, row.getStatus());
        assertFalse(future.get());
        Thread.sleep(300);
        row.start();
        // A paused row first reports STARTING and reaches STARTED only once the transfer runs
        // again.
        assertEquals(Status.STARTING, row.getStatus());
        TestHost.await(() -> row.getStatus() == Status.STARTED, "the resumed download");
        row.stop();
        assertEquals(Status.STOPPED, row.getStatus());
        assertFalse(future.get());
        Thread.sleep(300);
        // After the stop, a further run completes the download again and verifies it.
        assertTrue(run(row));
        assertEquals(Boolean.TRUE, row.getContext().get("!Verified"));
    }

    /** A task whose first step waits for its restart, and whose steps fail once a run freed it. */
    private static class GatedTask extends AbstractTaskWorker<Boolean> {

        private final CountDownLatch inStep = new CountDownLatch(1);
        /**
         * Set to 2 because init counts it down once per run, so the first step waits here until
         * the restarted run has called init.
         */
        private final CountDownLatch restarted = new CountDownLatch(2);
        /**
         * Released by free, which lets every step after the first go on, and a step that then
         * finds open false throws.
         */
        private final CountDownLatch freed = new CountDownLatch(1);
        private volatile boolean open;
        private volatile Boolean result;
        /**
         * Reset by init on each run; hasNext ends a run after 10 steps, and the test expects
         * progress 10 for the restarted run.
         */
        private int steps;

        GatedTask(EMSFldTableRow row) {
            super(new Context(), row, 0, 10);
        }

        @Override
        protected void init() {
            open = true;
            steps = 0;
            restarted.countDown();
        }

        @Override
        protected boolean processTask() throws Exception {
            // Only the very first step waits for the restart, for at most a second; each later
            // step waits up to five seconds for free, and it passes at once after any free.
            if (inStep.getCount() > 0) {
                inStep.countDown();
                restarted.await(1, TimeUnit.SECONDS);
            } else {
                freed.await(5, TimeUnit.SECONDS);
            }
            if (!open) {
                throw new IOException("Freed by another run.");
            }
            steps++;
            return true;
        }

        @Override
        protected boolean hasNext() {
            return steps < 10;
        }

        @Override
        protected Boolean getReturnValue() {
            // A run whose resources were freed before it ended returns false, because open was
            // cleared.
            return open;
        }

        @Override
        protected void free() {
            open = false;
            freed.countDown();
        }

        @Override
        protected IntlObj getTollTip() {
            return null;
        }

        @Override
        protected void doneImpl(Boolean value) {
            // Stores the run's value so the test can poll for TRUE.
            result = value;
        }
    }

    @Test
    void restartedTaskRunsAfterStoppedOneEnds() throws Exception {
        EMSFldTableRow row = field(document(), null).createRow(TestHost.file("g.bin", 10));
        GatedTask task = new GatedTask(row);
        // The second start is made while the first run may still be waiting inside its step.
        assertTrue(task.start());
        assertTrue(task.inStep.await(5, TimeUnit.SECONDS));
        assertTrue(task.stop());
        assertTrue(task.start());
        // TRUE can only come if the stopped run's free comes before the new run's init, since a
        // later free would clear open and make the restarted steps throw.
        TestHost.await(() -> Boolean.TRUE.equals(task.result), "the restarted task");
        TestHost.await(() -> row.getProgress() == 10, "the restarted task's progress");
    }

    @Test
    void removesRow() throws Exception {
        EMSFldTableModel table = field(document(), storeMedia(TestHost.file("g.bin", 100), TestHost.file("h.bin", 200)));
        List<String> events = new ArrayList<>();
        table.addPropertyChangeListener(evt -> events.add(evt.getPropertyName()));
        // Removing the first row also drops its resource from the media info, leaving h.bin at
        // index 0, and fires a "removeRow" change.
        table.remove(table.get(0));
        assertEquals(1, table.size());
        assertEquals("h.bin", table.getFldModel().getMultimediaInfo().getResourceInfo(0).getName());
        assertTrue(events.contains("removeRow"));
    }

    @Test
    void keepsRowPropertiesInResource() throws Exception {
        EMSFldTableModel table = field(document(), null);
        EMSFldTableRow row = table.createRow(TestHost.file("i.bin", 300));
        // Context keys beginning "!!Prop." reach the resource properties: one set before the
        // upload is carried into it, and one set on a stored row reaches its resource model at
        // once.
        row.getContext().set("!!Prop.author", "me");
        assertEquals("me", row.getContext().get("!!Prop.author"));
        assertTrue(run(row));
        assertEquals("me", row.getEMSResModel().getProperty("author"));

        EMSFldTableRow stored = field(document(), storeMedia(TestHost.file("j.bin", 400))).get(0);
        stored.getContext().set("!!Prop.title", "sea");
        assertEquals("sea", stored.getEMSResModel().getProperty("title"));
    }

    @Test
    void copiesResourceIntoField() throws Exception {
        EMSFldTableRow sourceRow = field(document(), storeMedia(TestHost.file("k.bin", 5000))).get(0);
        sourceRow.getContext().set("!!Prop.author", "me");
        EMSResourceInfo source = sourceRow.getEMSResModel().getResourceInfo();
        EMSFldTableModel table = field(document(), null);
        // The copy gets a new id but keeps the hash sums, the same signature object and the
        // "author" property set through the source row.
        EMSResourceInfo copy = table.copyResource("binder", source, null).getEMSResModel().getResourceInfo();
        assertNotEquals(source.getId(), copy.getId());
        assertArrayEquals(source.getHashSum("MD5"), copy.getHashSum("MD5"));
        assertSame(source.getDigitSignature(), copy.getDigitSignature());
        assertEquals("me", copy.getProperties().get("author"));

        // With CTX.InitCopiedRow set in the thread context, a copied row runs on its own to
        // FINISHED and verified; finally clears the flag so later work on this thread does not
        // inherit it.
        Context.getThreadContext().set("CTX.InitCopiedRow", Boolean.TRUE);
        try {
            EMSFldTableRow row = table.copyResource("binder", source, null);
            TestHost.await(() -> row.getStatus() == Status.FINISHED, "the copied row");
            assertEquals(Boolean.TRUE, row.getContext().get("!Verified"));
        } finally {
            Context.getThreadContext().set("CTX.InitCopiedRow", null);
        }
        assertThrows(IllegalArgumentException.class, () -> table.copyResource(42, source, null));
    }

    @Test
    void commitsFinishedUploadsOnly() throws Exception {
        EMSFldTableModel table = field(document(), null);
        EMSFldModel fldModel = table.getFldModel();
        // A new field without resources has nothing to commit and yields null.
        assertNull(fldModel.getMultimediaInfoForCommit());
        assertTrue(run(table.createRow(TestHost.file("l.bin", 500))));
        // createResource adds an entry without uploading it, so it counts in getMultimediaInfo but
        // is left out of the commit info.
        fldModel.createResource("m.bin", 10, Arrays.asList("application/octet-stream"), "m.bin");
        assertEquals(2, fldModel.getMultimediaInfo().getResourceCount());
        MultimediaInfo commit = fldModel.getMultimediaInfoForCommit();
        assertEquals(1, commit.getResourceCount());
        assertEquals("l.bin", commit.getResourceInfo(0).getName());
        assertTrue(fldModel.isModified());
        assertFalse(field(document(), commit.getMediaId()).getFldModel().isModified());
    }

    @Test
    void verifiesRowsOnCommit() throws Exception {
        // The dialog concerns a row that was never started: answer 2 commits and runs the upload
        // to FINISHED, 1 commits and leaves the row UNDEFINED, and 0 cancels the commit.
        for (int option : new int[]{2, 1, 0}) {
            Document doc = document();
            EMSFldTableModel table = field(doc, null);
            table.use(this);
            EMSFldTableRow row = table.createRow(TestHost.file("n.bin", 800));
            model(doc).answerNextDialog(option);
            boolean committed = doc.commit(new Operation("Save"));
            assertEquals(option != 0, committed);
            assertEquals(option == 2 ? Status.FINISHED : Status.UNDEFINED, row.getStatus());
        }
    }

    @Test
    void commitWaitsForRunningUploads() throws Exception {
        Document doc = document();
        EMSFldTableModel table = field(doc, null);
        table.use(this);
        EMSFldTableRow row = table.createRow(TestHost.file("r.bin", 200000));
        // The 200000-byte upload is still running when commit is called, and commit returns only
        // once the upload has finished.
        row.start();
        assertTrue(doc.commit(new Operation("Save")));
        assertEquals(Status.FINISHED, row.getStatus());
    }

    @Test
    void dropsUnfinishedUploadsAfterOperation() throws Exception {
        Document doc = document();
        EMSFldTableModel table = field(doc, null);
        EMSFldTableRow finished = table.createRow(TestHost.file("o.bin", 700));
        assertTrue(run(finished));
        // This row is never started, and the commit removes it, leaving only the finished row.
        table.createRow(TestHost.file("p.bin", 600));
        assertTrue(doc.commit(new Operation("Save")));
        assertEquals(1, table.size());
        assertSame(finished, table.get(0));
    }

    @Test
    void closingDocumentFreesTransaction() throws Exception {
        // Opening a field opens exactly one server transaction for its document, and closing the
        // document frees it.
        int before = server.getOpenTransactionCount();
        Document doc = document();
        field(doc, null);
        assertEquals(before + 1, server.getOpenTransactionCount());
        doc.close();
        assertEquals(before, server.getOpenTransactionCount());
    }

    @Test
    void uploadBlocksFinalAction() throws Exception {
        Document doc = document();
        StubVDModel model = model(doc);
        EMSFldTableRow row = field(doc, null).createRow(TestHost.file("q.bin", 900));
        AtomicInteger blockedWhileUploading = new AtomicInteger();
        // Each time the upload task enters STARTING, records how many blocks are outstanding:
        // exactly one during the upload, with blocks and unblocks equal after the run.
        row.addPropertyChangeListener("status", evt -> {
            if (evt.getNewValue() == Status.STARTING && row.getCurrentTask() instanceof UploadTask) {
                blockedWhileUploading.set(model.getBlocks() - model.getUnblocks());
            }
        });
        assertTrue(run(row));
        assertEquals(1, blockedWhileUploading.get());
        assertEquals(model.getBlocks(), model.getUnblocks());
    }
}
