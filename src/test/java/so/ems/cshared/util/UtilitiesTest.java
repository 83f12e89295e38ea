/*
 * Tests shared client utilities: the copying file worker, free temporary folders, translation, the
 * id generator and user-activity reporting. The worker's effects are read from StubFileOpWorkerSpi
 * and awaited with TestHost.await. Singletons and stub counters persist across tests, so checks
 * compare with values read first, and the ids a test takes are freed again.
 */
package so.ems.cshared.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import so.ems.cshared.TestHost;
import so.ems.cshared.transporter.EMSUserActivity;
import so.ems.cshared.transporter.IDGenerator;
import so.ems.stub.StubFileOpWorkerSpi;
import so.ems.stub.StubUserActivitySpi;

class UtilitiesTest {

    @Test
    void fileOpWorkerCopiesAndOpens() throws Exception {
        File src = TestHost.file("a.bin", 30000);
        File dest = new File(src.getParentFile(), "b.bin");
        // With true the worker is expected to open the copy, which the stub records as the last
        // viewed file.
        new FileOpWorker(src, dest, true).execute();
        TestHost.await(() -> dest.equals(StubFileOpWorkerSpi.getLastViewed()), "the copy to be opened");
        // Checked only after the open, by which time the copy is expected to be complete.
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dest.toPath()));
    }

    @Test
    void fileOpWorkerReportsMissingSource() throws Exception {
        // c.bin only supplies the folder; missing.bin is never created there.
        File src = new File(TestHost.file("c.bin", 1).getParentFile(), "missing.bin");
        new FileOpWorker(src, new File(src.getParentFile(), "d.bin"), false).execute();
        TestHost.await(() -> "Cannot create file".equals(StubFileOpWorkerSpi.getLastDialogTitle()), "the dialog");
    }

    @Test
    void freeFileIsNewFolderInTemporaryRoot() {
        File first = FileUtility.getInstance().getFreeFile();
        File second = FileUtility.getInstance().getFreeFile();
        assertTrue(first.isDirectory() && second.isDirectory() && !first.equals(second));
        // Both sides are made absolute, since java.io.tmpdir may be given as a relative path.
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile(), first.getParentFile().getAbsoluteFile());
    }

    @Test
    void translatesNamesAndPatterns() {
        assertEquals("Start upload", I18N.translate("Start upload"));
        // {0} takes a and {1} takes b, by argument position.
        assertEquals("Copies file a to b", I18N.translate("Copies file {0} to {1}", "a", "b"));
        assertEquals("Computing MD5", I18N.lng("Computing {0}", "MD5").toString());
    }

    @Test
    void idGeneratorGivesLowestFreeId() {
        IDGenerator generator = IDGenerator.getInstance();
        int a = generator.getNewId();
        int b = generator.getNewId();
        generator.freeID(a);
        // E.g. with a=3 and b=4, freeing 3 makes 3 the next id again while 4 stays taken.
        assertEquals(a, generator.getNewId());
        assertTrue(b > a);
        generator.freeID(a);
        generator.freeID(b);
    }

    @Test
    void userActivityReachesSpi() {
        // The stub counter is shared across calls, so only the rise by one is checked.
        int before = StubUserActivitySpi.getActivities();
        EMSUserActivity.userActivity();
        assertEquals(before + 1, StubUserActivitySpi.getActivities());
    }
}
