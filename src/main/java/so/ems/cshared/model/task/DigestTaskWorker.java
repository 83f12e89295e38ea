/*
 * Computes a MessageDigest of one file with a named algorithm, running as a file task. init
 * resolves the algorithm, passes the file length to the base class and opens a digesting stream.
 * Each processTask call reads the next chunk, which updates the digest as a side effect. The
 * finished digest is stored under the algorithm name in the resource info of the context's
 * EMSResModel, and free closes the stream.
 */
package so.ems.cshared.model.task;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.MutableEMSResourceInfo;
import so.ems.cshared.model.EMSResModel;
import so.ems.cshared.util.I18N;
import so.i18n.IntlObj;
import so.util.Context;

public class DigestTaskWorker extends AbstractFileTaskWorker<MessageDigest> {

    private final File file;
    private final String algorithm;
    /**
     * Feeds every byte read into the digest, so reading is all the hashing needs.
     */
    private DigestInputStream in;

    private byte[] buf;

    public DigestTaskWorker(Context context, EMSFldTableRow row, int begin, int end, File file, String algorithm) {
        super(context, row, begin, end);
        this.file = file;
        this.algorithm = algorithm;
    }

    @Override
    protected IntlObj getTollTip() {
        return I18N.lng("Computing {0}", algorithm);
    }

    @Override
    protected void init() throws NoSuchAlgorithmException, FileNotFoundException {
        // Resolved before the file is opened, so an unknown algorithm fails without leaving a
        // stream open.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        super.init(file.length());

        FileInputStream fis = new FileInputStream(file);
        in = new DigestInputStream(fis, md);
        buf = new byte[4096];
    }

    @Override
    protected void free() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                Logger.getLogger(DigestTaskWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        buf = null;
    }

    @Override
    protected long processTask(long pos, long count) throws IOException {
        // Reads at most what is requested, capped by the 4096-byte buffer: a count of 1000 reads
        // up to 1000 bytes, and a count of 10000 reads up to 4096.
        int len = count < buf.length ? (int) count : buf.length;
        int read = in.read(buf, 0, len);
        // Reaching end of stream while bytes are still requested fails the run with EOFException.
        if (read == -1) {
            throw new EOFException();
        }

        return read;
    }

    @Override
    protected MessageDigest getReturnValue() {
        // Null when init never opened the stream.
        return in != null ? in.getMessageDigest() : null;
    }

    @Override
    protected void doneImpl(MessageDigest value) {
        try {
            EMSResModel resModel = context.get(EMSResModel.class);
            MutableEMSResourceInfo resourceInfo = (MutableEMSResourceInfo) resModel.getResourceInfo();
            // digest() completes the hash; any error here, such as a missing model or resource
            // info, is logged instead of thrown.
            resourceInfo.addHashSum(algorithm, value.digest());
        } catch (Exception ex) {
            Logger.getLogger(DigestTaskWorker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
