// Stands in for the maker's so.ems.blocks.EMSBlockNext.
package so.ems.blocks;

public class EMSBlockNext extends EMSBlock {

    public EMSBlockNext() {
        super(NEXT);
    }
}
