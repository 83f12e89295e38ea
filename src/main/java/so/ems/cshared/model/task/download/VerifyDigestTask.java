/*
 * Checks the resource file's digital signature by streaming the file through a
 * java.security.Signature. init builds the verifier from the resource info's algorithm and
 * certificate, registers the file length and opens the file. processTask then feeds it chunks of
 * at most 4096 bytes. getReturnValue runs the verification once and caches the outcome, doneImpl
 * publishes it on the row's context, and free closes the stream.
 */
package so.ems.cshared.model.task.download;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSDigitSignature;
import so.ems.EMSResourceInfo;
import so.ems.cshared.model.EMSResModel;
import so.ems.cshared.model.task.AbstractFileTaskWorker;
import so.ems.cshared.model.task.EMSFldTableRow;
import so.ems.cshared.util.I18N;
import so.i18n.IntlObj;
import so.util.Context;

/**
 * Verifies the digest of resource file. Get the resource from the context
 * stores the result in the context with key "!Verified".
 */
public class VerifyDigestTask extends AbstractFileTaskWorker<Boolean> {

    private Signature signature;
    private byte[] buf;
    private FileInputStream in;

    /**
     * Null until getReturnValue first runs; it is cached because Signature.verify resets the
     * verifier, so a second call would check empty data.
     */
    private Boolean state;

    public VerifyDigestTask(Context context, EMSFldTableRow row, int begin, int end) {
        super(context, row, begin, end);
    }

    @Override
    protected IntlObj getTollTip() {
        return I18N.lng("Verify siganture");
    }

    @Override
    protected void init() throws NoSuchAlgorithmException, InvalidKeyException, FileNotFoundException {
        EMSResModel emsResModel = context.get(EMSResModel.class);
        EMSResourceInfo resourceInfo = emsResModel.getResourceInfo();
        EMSDigitSignature digitSignature = resourceInfo.getDigitSignature();

        signature = Signature.getInstance(digitSignature.getAlgorithm());
        signature.initVerify(digitSignature.getCertificate());

        File file = emsResModel.getFile();
        // Registers the file length in bytes as the total work, and each processTask return is a
        // byte count toward it.
        init(file.length());

        in = new FileInputStream(file);
        buf = new byte[4096];
    }

    @Override
    protected void free() {
        // in stays null if init failed before opening the file.
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                Logger.getLogger(VerifyDigestTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        buf = null;
    }

    @Override
    protected long processTask(long pos, long count) throws IOException {
        // Never reads past the remaining count: with count 10000 the read asks for 4096 bytes,
        // with count 100 only 100.
        int len = count < buf.length ? (int) count : buf.length;
        int read = in.read(buf, 0, len);
        // A file that ends before its recorded length is reported as an EOFException rather than
        // verified short.
        if (read == -1) {
            throw new EOFException();
        }
        try {
            signature.update(buf, 0, read);
        } catch (SignatureException ex) {
            // Wrapped so the method keeps its IOException-only signature.
            throw new IOException(ex);
        }

        return read;
    }

    @Override
    protected Boolean getReturnValue() {
        if (state == null) {
            EMSResModel emsResModel = context.get(EMSResModel.class);
            EMSResourceInfo resourceInfo = emsResModel.getResourceInfo();
            EMSDigitSignature digitSignature = resourceInfo.getDigitSignature();

            try {
                // Compares all data fed so far against the expected signature bytes from the
                // resource info.
                state = signature.verify(digitSignature.getDigit());
            } catch (SignatureException ex) {
                Logger.getLogger(VerifyDigestTask.class.getName()).log(Level.SEVERE, null, ex);
                // A malformed signature counts as not verified instead of propagating.
                state = Boolean.FALSE;
            }
        }

        return state;
    }

    @Override
    protected void doneImpl(Boolean value) {
        row.getContext().set("!Verified", value);
    }
}
