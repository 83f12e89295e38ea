/*
 * Gives the tests one lazily created EMSServerStub shared by all of them, a polling wait with a
 * 20-second limit, and temporary files of seeded random content.
 */
package so.ems.cshared;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import so.ems.stub.EMSServerStub;

/** The EMS server stand-in that all tests share, and what they wait with. */
public final class TestHost {

    private static EMSServerStub server;

    private TestHost() {
    }

    public static synchronized EMSServerStub server() throws Exception {
        if (server == null) {
            server = new EMSServerStub();
        }
        return server;
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // The condition is checked before each 10 ms sleep, so one that already holds returns at
        // once; past the deadline the wait fails with an AssertionError naming what it waited for.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
        }
    }

    public static File file(String name, int size) throws IOException {
        byte[] content = new byte[size];
        // Seeding with the size makes any two files of equal size hold equal bytes.
        new Random(size).nextBytes(content);
        File file = new File(Files.createTempDirectory("ems-test").toFile(), name);
        Files.write(file.toPath(), content);
        return file;
    }
}
