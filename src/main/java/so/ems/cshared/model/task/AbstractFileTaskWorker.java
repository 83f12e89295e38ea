/*
 * Runs a file transfer in chunks: init sets the byte count and sizes, each processTask call passes
 * the next offset and chunk length to the subclass and advances by the bytes it reports, and work
 * continues while bytes remain.
 */
package so.ems.cshared.model.task;

import java.io.IOException;

import so.util.Context;

public abstract class AbstractFileTaskWorker<T> extends AbstractTaskWorker<T> {

    private long transfered;
    private long count;
    private long pos;
    private long pieceLen;
    private long tokenLen;

    protected AbstractFileTaskWorker(Context context, EMSFldTableRow row, int begin, int end) {
        super(context, row, begin, end);
    }

    protected abstract long processTask(long offset, long length) throws IOException;

    protected void init(long fileSize) {
        count = fileSize;
        pos = 0;
        transfered = 0;
        // at least one byte per progress step, so small files do not divide by zero
        pieceLen = Math.max(count / (end - begin), 1L);
        // Chunks are at least 1 MiB; 10,000,000 bytes over range 0 to 100 gives 100,000-byte steps
        // and 1,048,576-byte chunks.
        tokenLen = Math.max(pieceLen, 0x100000);
    }

    @Override
    protected final boolean hasNext() {
        return count > 0;
    }

    @Override
    protected boolean processTask() throws IOException {
        if (count > 0) {
            long savedBytes = processTask(pos, tokenLen);
            pos += savedBytes;
            count -= savedBytes;

            if (savedBytes == 0) {
                return false;
            }

            transfered += savedBytes;
            int p = (int) (transfered / pieceLen);
            // True when a new progress step was crossed; after that first chunk p is 10.
            return p > (getCurrent() - begin);
        }

        return false;
    }
}
