/*
 * Tests the client transport layer directly against the shared EMSServerStub, with no documents
 * involved: EMSClientTransporter hands out EMSClientTransaction objects, which reserve media ids,
 * load media info, copy resources and start EMSResourceUploader and EMSResourceLoader transfers.
 * Transfers run in the background and are polled with TestHost.await until they finish. An
 * upload's resource id and signature must be copied into its resource info before that info is
 * committed or downloaded. Tests interrupt transfers with stop or close and then resume them, and
 * they check connection loss, reconnection and the freeing of transactions. Each transaction
 * opened through open() is freed after each test.
 */
package so.ems.cshared.transporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.ems.EMSDigitSignature;
import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.MutableEMSResourceInfo;
import so.ems.MutableMultimediaInfo;
import so.ems.cshared.TestHost;
import so.ems.impl.TransactionVTId;
import so.ems.stub.EMSServerStub;
import so.kernel.core.Transaction;

class TransporterTest {

    private EMSServerStub server;
    private final List<EMSClientTransaction> opened = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        server = TestHost.server();
    }

    @AfterEach
    void freeTransactions() {
        // Freeing here brings the shared server's open-transaction count back to its starting
        // value; the block delay is cleared so slowed transfers end with their test.
        opened.forEach(EMSClientTransaction::freeTransaction);
        System.clearProperty("so.ems.stub.blockDelay");
    }

    private EMSClientTransaction open() throws Exception {
        // Each transaction is keyed by a TransactionVTId built around a new Transaction named
        // "binder".
        EMSClientTransaction transaction = EMSClientTransporter.getInstance().getTransaction(new TransactionVTId(new Transaction("binder")));
        opened.add(transaction);
        return transaction;
    }

    /** Uploads the file, giving the info its id and signature. */
    private static EMSResourceUploader upload(EMSClientTransaction transaction, MutableEMSResourceInfo info, File file) throws Exception {
        // saveResource returns while the upload runs; the id and signature exist only once it has
        // finished, and both commit and download need them.
        EMSResourceUploader uploader = transaction.saveResource(null, info, file);
        TestHost.await(uploader::isFinished, "the upload");
        info.setId(uploader.getResourceId());
        info.setDigitSignature(uploader.getSignature());
        return uploader;
    }

    private static MutableEMSResourceInfo info(File file) {
        return new MutableEMSResourceInfo(file.getName(), (int) file.length(), Arrays.asList("application/octet-stream"), file.getName());
    }

    private static byte[] download(EMSClientTransaction transaction, EMSResourceInfo info) throws Exception {
        EMSResourceLoader loader = transaction.loadResource(null, info);
        TestHost.await(loader::isFinished, "the download");
        // The loader's resource file holds the content once isFinished reports true.
        return Files.readAllBytes(loader.getResourceFile().toPath());
    }

    private static boolean verifies(EMSDigitSignature signature, File file) throws Exception {
        // Verifies with the certificate and algorithm carried in the signature itself, over the
        // whole file content.
        Signature verifier = Signature.getInstance(signature.getAlgorithm());
        verifier.initVerify(signature.getCertificate());
        verifier.update(Files.readAllBytes(file.toPath()));
        return verifier.verify(signature.getDigit());
    }

    /** Stops or closes the transfer, sees it wait, resumes it and waits for its end. */
    private static void interruptAndResume(EMSResourceTransporter<?> transfer, boolean stop) throws Exception {
        if (stop) {
            transfer.stop();
        } else {
            transfer.close();
        }
        // After the pause, isFinished must still be false, which shows that stop or close really
        // held the transfer until resume.
        Thread.sleep(300);
        assertFalse(transfer.isFinished());
        transfer.resume();
        TestHost.await(transfer::isFinished, "the resumed transfer");
    }

    @Test
    void opensTransactionOnlyForUser() throws Exception {
        int before = server.getOpenTransactionCount();
        // With this user property set, opening fails with a RemoteException whose message starts
        // "User is not set"; finally clears the property so the open below succeeds.
        System.setProperty("so.ems.stub.user", "");
        try {
            RemoteException ex = assertThrows(RemoteException.class, this::open);
            assertTrue(ex.getMessage().startsWith("User is not set"));
        } finally {
            System.clearProperty("so.ems.stub.user");
        }
        open();
        assertEquals(before + 1, server.getOpenTransactionCount());
    }

    @Test
    void reservesNewMediaIds() throws Exception {
        EMSClientTransaction transaction = open();
        assertNotEquals(transaction.reserveMediaId(), transaction.reserveMediaId());
    }

    @Test
    void loadsCommittedMediaInfo() throws Exception {
        EMSClientTransaction transaction = open();
        File file = TestHost.file("photo.jpg", 12345);
        MutableEMSResourceInfo info = info(file);
        // The property set before the upload comes back through commit and loadMediaInfo, together
        // with id, name, size, MIME types, file name and signature digit.
        info.setProperty("author", "me");
        upload(transaction, info, file);
        Number mediaId = transaction.reserveMediaId();
        MutableMultimediaInfo media = new MutableMultimediaInfo(mediaId, null);
        media.addResource(info);
        server.commit(media);

        MultimediaInfo loaded = transaction.loadMediaInfo(mediaId);
        EMSResourceInfo resource = loaded.getResourceInfo(0);
        assertEquals(Arrays.asList(info.getId(), "photo.jpg", 12345, info.getMimeTypes(), "photo.jpg", "me"),
                Arrays.asList(resource.getId(), resource.getName(), resource.getSize(), resource.getMimeTypes(),
                        resource.getFileName(), resource.getProperties().get("author")));
        assertArrayEquals(info.getDigitSignature().getDigit(), resource.getDigitSignature().getDigit());
        assertThrows(RemoteException.class, () -> transaction.loadMediaInfo(-1L));
    }

    @Test
    void uploadsWithStopCloseAndResume() throws Exception {
        EMSClientTransaction transaction = open();
        // True stops a 100000-byte upload, and false closes a 50000-byte one; both must resume to
        // a complete upload that verifies and downloads intact.
        for (boolean stop : new boolean[]{true, false}) {
            File file = TestHost.file("big.bin", stop ? 100000 : 50000);
            AtomicInteger activities = new AtomicInteger();
            EMSResourceUploader uploader = transaction.saveResource(null, info(file), file);
            uploader.addListener(new EMSResourceTransporterListener<EMSResourceUploader>() {

                @Override
                public void finished(EMSResourceUploader transport) {
                }

                @Override
                public void ioActivity(EMSResourceUploader transport) {
                    // Counts I/O activity events; more than zero by the end shows that the
                    // listener heard of the transferred data.
                    activities.incrementAndGet();
                }

                @Override
                public void error(EMSResourceUploader transport, Throwable error) {
                }
            });
            interruptAndResume(uploader, stop);
            assertTrue(activities.get() > 0);
            assertTrue(verifies(uploader.getSignature(), file));
            MutableEMSResourceInfo info = info(file);
            info.setId(uploader.getResourceId());
            assertArrayEquals(Files.readAllBytes(file.toPath()), download(transaction, info));
        }
    }

    @Test
    void uploadOfHeldContentEndsAtOnce() throws Exception {
        EMSClientTransaction transaction = open();
        File file = TestHost.file("same.bin", 40000);
        MutableEMSResourceInfo first = info(file);
        upload(transaction, first, file);
        MutableEMSResourceInfo second = info(file);
        // With hash sums for every algorithm the transaction lists, the server matches content it
        // already holds, so the upload moves 0 bytes yet gets its own id and a valid signature.
        for (String algorithm : transaction.getAvailableDigitAlgorithms()) {
            second.addHashSum(algorithm, MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file.toPath())));
        }
        EMSResourceUploader uploader = transaction.saveResource(null, second, file);
        TestHost.await(uploader::isFinished, "the upload");
        assertEquals(0, uploader.getTransportedBytes());
        assertNotEquals(first.getId(), uploader.getResourceId());
        assertTrue(verifies(uploader.getSignature(), file));
    }

    @Test
    void downloadsWithStopCloseAndResume() throws Exception {
        EMSClientTransaction transaction = open();
        File file = TestHost.file("movie.bin", 200000);
        MutableEMSResourceInfo info = info(file);
        upload(transaction, info, file);
        byte[] content = Files.readAllBytes(file.toPath());
        assertArrayEquals(content, download(transaction, info));

        // The first download runs at full speed; after this, each block takes 20 ms so that the
        // 200000-byte download is still running when it is interrupted.
        System.setProperty("so.ems.stub.blockDelay", "20");
        for (boolean stop : new boolean[]{true, false}) {
            EMSResourceLoader loader = transaction.loadResource(null, info);
            // A loader that was neither stopped nor closed refuses resume with
            // IllegalStateException.
            assertThrows(IllegalStateException.class, loader::resume);
            interruptAndResume(loader, stop);
            assertArrayEquals(content, Files.readAllBytes(loader.getResourceFile().toPath()));
        }
    }

    @Test
    void copiesResource() throws Exception {
        EMSClientTransaction transaction = open();
        File file = TestHost.file("doc.pdf", 5000);
        MutableEMSResourceInfo info = info(file);
        upload(transaction, info, file);
        Number copyId = transaction.copyResource("binder", info);
        assertNotEquals(info.getId(), copyId);
        // The download needs only id, name, size and file name, so the MIME types are null here.
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(transaction, new MutableEMSResourceInfo(copyId, "doc.pdf", 5000, null, "doc.pdf")));
        assertThrows(RemoteException.class, () -> transaction.copyResource("binder", new MutableEMSResourceInfo(-1L, "doc.pdf", 5000, null, "doc.pdf")));
    }

    @Test
    void listsDigestAlgorithms() throws Exception {
        assertEquals(Arrays.asList("SHA-256", "MD5"), open().getAvailableDigitAlgorithms());
    }

    @Test
    void freesTransactionsAndChannel() throws Exception {
        int before = server.getOpenTransactionCount();
        EMSClientTransaction first = open();
        EMSClientTransaction second = open();
        assertEquals(before + 2, server.getOpenTransactionCount());
        // Cleared so that freeTransactions does not free these two again after the test has freed
        // them itself.
        opened.clear();
        first.freeTransaction();
        // One transaction is still open, so the check passes; after the last one is freed,
        // checkConnection throws, yet a fresh open reconnects and works.
        EMSClientTransporter.getInstance().checkConnection();
        second.freeTransaction();
        assertEquals(before, server.getOpenTransactionCount());
        assertThrows(RemoteException.class, () -> EMSClientTransporter.getInstance().checkConnection());
        open().reserveMediaId();
    }

    @Test
    void survivesLostConnection() throws Exception {
        EMSClientTransaction transaction = open();
        File file = TestHost.file("slow.bin", 300000);
        MutableEMSResourceInfo info = info(file);
        upload(transaction, info, file);
        System.setProperty("so.ems.stub.blockDelay", "20");
        EMSResourceLoader loader = transaction.loadResource(null, info);

        // Dropping the connections cuts the running loader, which reports "Connection lost." as
        // its error; reserveMediaId is then retried until it succeeds, showing that the
        // transaction reconnects.
        server.dropConnections();
        TestHost.await(() -> "Connection lost.".equals(loader.getError()), "the loader to hear of it");
        TestHost.await(() -> {
            try {
                return transaction.reserveMediaId() != null;
            } catch (RemoteException ex) {
                return false;
            }
        }, "the reconnection");
        // Clearing the delay lets the final download after the reconnection run at full speed.
        System.clearProperty("so.ems.stub.blockDelay");
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(transaction, info));
    }
}
