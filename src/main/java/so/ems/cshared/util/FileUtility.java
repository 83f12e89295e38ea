/*
 * Hands out unused paths under one temporary root directory, creating each as an empty directory.
 * The lazily initialised root comes from the first non-null FileUtilitySpi found by ServiceLoader,
 * or else from the parent of a throwaway temp file. getFreeFile builds names of the form "so",
 * random base-36 characters, ".tmp", lengthening them until no existing file matches.
 */
package so.ems.cshared.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Random;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.concurrent.LazyInit;

public final class FileUtility {

    private static final FileUtility INSTANCE = new FileUtility();

    public static FileUtility getInstance() {
        return INSTANCE;
    }

    private FileUtility() {
    }
    private final LazyInit<File> tmproot = new LazyInit<File>(
            (Callable<File>) new Callable<File>() {

                @Override
                public File call() throws IOException {
                    ServiceLoader<FileUtilitySpi> loader = ServiceLoader.
                            load(FileUtilitySpi.class);
                    for (Iterator<FileUtilitySpi> it = loader.iterator(); it.
                            hasNext();) {
                        FileUtilitySpi spi = it.next();
                        if (spi != null) {
                            return spi.getTempFolder();
                        }
                    }
                    // The temp file exists only to learn the platform's default temp directory; it
                    // is deleted at once, or at JVM exit if that fails.
                    File t = File.createTempFile("aaa", "aaa");
                    File rval = t.getParentFile();
                    if (!t.delete()) {
                        t.deleteOnExit();
                    }
                    return rval;
                }
            });
    private final Random random = new Random();
    private final Lock mutex = new ReentrantLock();

    private File getRootTmpFolder() {
        try {
            return tmproot.get();
        } catch (InterruptedException ex) {
            Logger.getLogger(FileUtility.class.getName()).log(
                    Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            Logger.getLogger(FileUtility.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
        // On failure the lazy value is cleared and null returned; getFreeFile then passes null as
        // parent, so the name resolves against the working directory.
        tmproot.clear();
        return null;
    }

    private char nextChar() {
        // nextInt()%36 lies in -35..35 and abs maps it to 0..35, e.g. -14 gives 14, which forDigit
        // turns into 'e'.
        int a = Math.abs(random.nextInt()%36);
        return Character.forDigit(a, 36);
    }

    public File getFreeFile() {
        File tmp = getRootTmpFolder();
        String prefix = "so";
        String suffix = ".tmp";
        StringBuilder sb = new StringBuilder(prefix);

        File f;
        // The lock stops callers in this JVM picking the same name between the exists check and
        // mkdirs.
        mutex.lock();
        try {
            sb.append(nextChar()).append(suffix);
            f = new File(tmp, sb.toString());
            while(f.exists()) {
                // Past 64 characters the random middle is dropped back to "so.tmp" before a new
                // character is inserted, e.g. "sok.tmp" grows to "sokx.tmp".
                if(sb.length()>64){
                    sb.delete(prefix.length(), sb.length() - suffix.length());
                }
                sb.insert(sb.length() - suffix.length(), nextChar());
                f = new File(tmp, sb.toString());
            }
            // deleteOnExit is registered only when mkdirs created the directory; otherwise the
            // returned path may not exist.
            if (f.mkdirs()) {
                f.deleteOnExit();
            }
        } finally {
            mutex.unlock();
        }
        return f;

    }
}
