// Stands in for the maker's so.util.IOUtil: the length format of the EMS blocks (7 bits a byte,
// the high bit set while more bytes follow) and serialized values behind their length.
package so.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class IOUtil {

    private IOUtil() {
    }

    public static void writeLen(DataOutputStream os, int len) throws IOException {
        while ((len & ~0x7F) != 0) {
            os.writeByte((len & 0x7F) | 0x80);
            len >>>= 7;
        }
        os.writeByte(len);
    }

    public static int readLen(DataInputStream is) throws IOException {
        int len = 0;
        for (int shift = 0;; shift += 7) {
            int b = is.readUnsignedByte();
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return len;
            }
        }
    }

    public static void writeObject(DataOutputStream os, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(value);
        }
        writeLen(os, bytes.size());
        bytes.writeTo(os);
    }

    public static Object readObject(DataInputStream is) throws IOException {
        byte[] bytes = new byte[readLen(is)];
        is.readFully(bytes);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ois.readObject();
        } catch (ClassNotFoundException ex) {
            throw new IOException(ex);
        }
    }
}
