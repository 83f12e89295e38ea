// Stands in for the maker's so.ems.transporter.EMSSocket: the connection a channel runs over.
package so.ems.transporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface EMSSocket {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close();
}
