// Stands in for the maker's so.ems.blocks.EMSBlockData: a piece of a resource's bytes. Its flags
// (last, closed, stopped) are bits of its type that EMSClientChannel.dispatchBlock does not test.
package so.ems.blocks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import so.util.IOUtil;

public class EMSBlockData extends EMSBlock {

    public static final int LAST = 0x10, CLOSED = 0x40, STOPPED = 0x400;
    private byte[] data;
    private int length;

    public EMSBlockData() {
        super(DATA);
    }

    public EMSBlockData(int type) {
        super(type);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isLast() {
        return (type & LAST) != 0;
    }

    public void setLast() {
        type |= LAST;
    }

    public void clearLast() {
        type &= ~LAST;
    }

    public boolean isClosed() {
        return (type & CLOSED) != 0;
    }

    public void setClosed() {
        type |= CLOSED;
    }

    public void clearClosed() {
        type &= ~CLOSED;
    }

    public boolean isStopped() {
        return (type & STOPPED) != 0;
    }

    public void setStopped() {
        type |= STOPPED;
    }

    public void clearStopped() {
        type &= ~STOPPED;
    }

    @Override
    protected void writeBody(DataOutputStream os) throws IOException {
        IOUtil.writeLen(os, length);
        os.write(data, 0, length);
    }

    @Override
    protected void readBody(DataInputStream is) throws IOException {
        length = IOUtil.readLen(is);
        data = new byte[length];
        is.readFully(data);
    }
}
