// Stands in for the maker's so.ems.blocks.EMSBlock: one block of the EMS wire protocol. On the wire:
// type, transaction id and block id in the IOUtil length format, then the body of the block's kind.
package so.ems.blocks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import so.util.IOUtil;

public class EMSBlock {

    public static final int RESERVE_MEDIA_ID = 0x1, LOAD_MEDIA_INFO = 0x2, LOAD_MEDIA_INFO_RESULT = 0x4,
            LOAD_RESOURCE = 0x8, SAVE_RESOURCE = 0x10, SAVE_RESOURCE_RESULT = 0x20, COPY_RESOURCE = 0x40,
            COPY_RESOURCE_RESULT = 0x80, DATA = 0x100, DONE = 0x200, NEW_TRANSACTION = 0x400, CLOSE = 0x800,
            FREE_TRANSACTION = 0x1000, ERROR = 0x2000, NEXT = 0x4000, SAVE_RESOURCE_DONE = 0x8000,
            AVAILABLE_DIG_ALGORITHMS = 0x10000, AVAILABLE_DIG_ALGORITHMS_RESULT = 0x20000, STOP = 0x40000,
            RESUME = 0x80000;

    protected int type;
    private int id;
    private int transactionId;

    public EMSBlock(int type) {
        this.type = type;
    }

    public void write(DataOutputStream os) throws IOException {
        IOUtil.writeLen(os, type);
        IOUtil.writeLen(os, transactionId);
        IOUtil.writeLen(os, id);
        writeBody(os);
        os.flush();
    }

    /** Reads the rest of a block whose type and transaction id have been read. */
    public void read(DataInputStream is) throws IOException {
        id = IOUtil.readLen(is);
        readBody(is);
    }

    protected void writeBody(DataOutputStream os) throws IOException {
    }

    protected void readBody(DataInputStream is) throws IOException {
    }

    /** Called once the block is written; it may be sent again. */
    public void reuse() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public int getType() {
        return type;
    }

    public boolean isErrorBlock() {
        return type == ERROR;
    }

    public boolean isDataBlock() {
        return (type & DATA) != 0;
    }

    public boolean isNextBlock() {
        return type == NEXT;
    }

    public boolean isSaveResourceResultBlock() {
        return type == SAVE_RESOURCE_RESULT;
    }

    public boolean isSaveResourceDoneBlock() {
        return type == SAVE_RESOURCE_DONE;
    }
}
