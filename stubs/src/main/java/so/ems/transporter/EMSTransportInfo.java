// Stands in for the maker's so.ems.transporter.EMSTransportInfo: what a client tells the server when it asks for a channel.
package so.ems.transporter;

import java.io.Serializable;
import java.util.List;

public class EMSTransportInfo implements Serializable {

    private final String userId;
    private boolean firstConnection;
    private List<Integer> transactionIds;

    public EMSTransportInfo(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setFirstConnection(boolean firstConnection) {
        this.firstConnection = firstConnection;
    }

    public void setTransactionIds(List<Integer> transactionIds) {
        this.transactionIds = transactionIds;
    }
}
