// Stands in for the maker's so.ems.EMSResourceIO: a transfer of a resource that can stop and resume.
package so.ems;

import java.io.IOException;

public interface EMSResourceIO {

    int getTransportedBytes();

    void stop();

    void close();

    int resume() throws IOException;

    void destroy();
}
