// Stands in for the maker's so.ems.transporter.EMSChannel: a block channel run over a socket.
package so.ems.transporter;

public interface EMSChannel {

    /** Runs the channel over the socket; returns once the channel stops. */
    void start(EMSSocket socket);
}
