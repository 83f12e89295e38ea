/*
 * Hands out the smallest unused non-negative integer and takes released ones back, through one
 * shared synchronized instance backed by a bit set.
 */
package so.ems.cshared.transporter;

import java.util.BitSet;

public class IDGenerator
{
    private static final IDGenerator ID_GENERATOR = new IDGenerator();
    private BitSet ids = new BitSet();

    private IDGenerator()
    {
    }

    public static IDGenerator getInstance()
    {
        return ID_GENERATOR;
    }

    public synchronized int getNewId()
    {
        // Freed ids are reused first: with 0, 1 and 2 taken and 1 freed, the next call returns 1.
        int id = ids.nextClearBit(0);
        ids.set(id);
        return id;
    }

    public synchronized void freeID(int id)
    {
        ids.clear(id);
    }
}
