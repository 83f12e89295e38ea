// Stands in for the maker's blocks that carry values: the values are sent serialized.
package so.ems.blocks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import so.util.IOUtil;

public class EMSBlockObject extends EMSBlock {

    private Object[] values;

    public EMSBlockObject(int type, Object... values) {
        super(type);
        this.values = values;
    }

    public Object getValue(int index) {
        return values[index];
    }

    @Override
    protected void writeBody(DataOutputStream os) throws IOException {
        IOUtil.writeObject(os, values);
    }

    @Override
    protected void readBody(DataInputStream is) throws IOException {
        values = (Object[]) IOUtil.readObject(is);
    }
}
