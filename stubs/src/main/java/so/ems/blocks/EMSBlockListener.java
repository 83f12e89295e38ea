// Stands in for the maker's so.ems.blocks.EMSBlockListener: takes the blocks sent under one block id.
package so.ems.blocks;

public interface EMSBlockListener {

    void newBlock(EMSBlock block);

    /** The transfer is over on the server's side. */
    void free();

    void connectionLost();
}
