// Stands in for the maker's so.ems.blocks.EMSBlockFactory: makes the requests of the client, each
// with a fresh block id that its answers carry; stop, close and resume carry the id of their transfer.
package so.ems.blocks;

import java.io.IOException;
import java.util.BitSet;

import so.ems.EMSResourceInfo;

public class EMSBlockFactory {

    private static final EMSBlockFactory FACTORY = new EMSBlockFactory();
    private final BitSet ids = new BitSet();

    public static EMSBlockFactory getEMSBlockFactory() {
        return FACTORY;
    }

    private synchronized <B extends EMSBlock> B request(B block, int transactionId) {
        int id = ids.nextClearBit(1);
        ids.set(id);
        return control(block, id, transactionId);
    }

    private static <B extends EMSBlock> B control(B block, int blockId, int transactionId) {
        block.setId(blockId);
        block.setTransactionId(transactionId);
        return block;
    }

    public synchronized void freeID(int id) {
        ids.clear(id);
    }

    public EMSBlock createReserveMediaIDBlock(int transactionId) {
        return request(new EMSBlockReserveMediaID(), transactionId);
    }

    public EMSBlock createLoadMediaInfoBlock(Number mediaId, int transactionId) {
        return request(new EMSBlockLoadMediaInfo(mediaId), transactionId);
    }

    public EMSBlock createLoadResourceBlock(EMSResourceInfo info, int transactionId) throws IOException {
        return request(new EMSBlockLoadResource(info), transactionId);
    }

    public EMSBlock createSaveResourceBlock(EMSResourceInfo info, int transactionId) throws IOException {
        return request(new EMSBlockObject(EMSBlock.SAVE_RESOURCE, info), transactionId);
    }

    public EMSBlock createCopyResourceBlock(String binderName, EMSResourceInfo info, int transactionId) throws IOException {
        return request(new EMSBlockObject(EMSBlock.COPY_RESOURCE, binderName, info), transactionId);
    }

    public EMSBlock createAvailableDigAlgorithms(int transactionId) {
        return request(new EMSBlock(EMSBlock.AVAILABLE_DIG_ALGORITHMS), transactionId);
    }

    public EMSBlock createNewTransactionBlock(Object transaction, int transactionId) {
        return request(new EMSBlockObject(EMSBlock.NEW_TRANSACTION, transaction), transactionId);
    }

    public EMSBlock createFreeTransactionBlock(int transactionId) {
        return request(new EMSBlock(EMSBlock.FREE_TRANSACTION), transactionId);
    }

    public EMSBlock createStopBlock(int blockId, int transactionId) {
        return control(new EMSBlock(EMSBlock.STOP), blockId, transactionId);
    }

    public EMSBlock createCloseBlock(int blockId, int transactionId) {
        return control(new EMSBlockClose(), blockId, transactionId);
    }

    public EMSBlock createResumeBlock(int blockId, int transactionId) {
        return control(new EMSBlock(EMSBlock.RESUME), blockId, transactionId);
    }
}
