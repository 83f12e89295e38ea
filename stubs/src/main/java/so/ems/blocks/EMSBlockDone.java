// Stands in for the maker's so.ems.blocks.EMSBlockDone.
package so.ems.blocks;

public class EMSBlockDone extends EMSBlock {

    public EMSBlockDone() {
        super(DONE);
    }
}
