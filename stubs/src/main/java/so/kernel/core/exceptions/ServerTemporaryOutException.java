// Stands in for the host's so.kernel.core.exceptions.ServerTemporaryOutException.
package so.kernel.core.exceptions;

public class ServerTemporaryOutException extends Exception {

    public ServerTemporaryOutException(String message) {
        super(message);
    }
}
