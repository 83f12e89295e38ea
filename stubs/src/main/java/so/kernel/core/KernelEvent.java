// Stands in for the host's so.kernel.core.KernelEvent: an event on a data set, which a rule may consume.
package so.kernel.core;

public class KernelEvent {

    private final DataSet dataSet;
    private boolean consumed;

    public KernelEvent(DataSet dataSet, int type) {
        this.dataSet = dataSet;
    }

    public DataSet getCurrentDataSet() {
        return dataSet;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
