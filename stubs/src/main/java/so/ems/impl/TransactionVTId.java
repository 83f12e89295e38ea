// Stands in for the maker's so.ems.impl.TransactionVTId: the id of a document's transaction.
package so.ems.impl;

import so.ems.VTId;
import so.kernel.core.Transaction;

public class TransactionVTId extends VTId {

    public TransactionVTId(Transaction transaction) {
        super(transaction.getBinderName(), "T:" + transaction);
    }
}
