// Stands in for the maker's so.ems.blocks.EMSBlockClose.
package so.ems.blocks;

public class EMSBlockClose extends EMSBlock {

    public EMSBlockClose() {
        super(CLOSE);
    }
}
