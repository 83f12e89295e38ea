/*
 * Copies one file into another through NIO channels as a task worker. init opens both files, keeps
 * their channels and passes the source size to the inherited init(long); processTask copies byte
 * ranges between the channels; free closes both streams, which also closes their channels. init
 * must run before processTask, since the channels are null until then.
 */
package so.ems.cshared.model.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.cshared.util.I18N;
import so.i18n.IntlObj;
import so.util.Context;

public class FileCopyTaskWorker extends AbstractFileTaskWorker<Boolean> {

    private final File src;
    private final File dest;

    private FileInputStream in;
    private FileOutputStream out;

    private FileChannel fin;
    private FileChannel fout;

    public FileCopyTaskWorker(Context context, EMSFldTableRow row, int begin, int end, File src, File dest) {
        super(context, row, begin, end);
        this.src = src;
        this.dest = dest;
    }

    @Override
    protected IntlObj getTollTip() {
        return I18N.lng("Copies file {0} to {1}", src.getAbsolutePath(), dest.getAbsolutePath());
    }

    @Override
    protected void init() throws IOException {
        in = new FileInputStream(src);
        // Creates or truncates the destination; if this throws, the already open input stream is
        // left for free to close.
        out = new FileOutputStream(dest);

        fin = in.getChannel();
        fout = out.getChannel();

        init(fin.size());
    }

    @Override
    protected void free() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                Logger.getLogger(FileCopyTaskWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
            out = null;
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                Logger.getLogger(FileCopyTaskWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
            in = null;
        }
    }

    @Override
    protected long processTask(long pos, long count) throws IOException {
        // Writes at pos in the destination, reading from the source channel's current position;
        // the returned byte count may be lower than count.
        return fout.transferFrom(fin, pos, count);
    }

    @Override
    protected void doneImpl(Boolean value) {
    }

    @Override
    protected Boolean getReturnValue() {
        return Boolean.TRUE;
    }
}
