// Stands in for the maker's so.ems.EMSDigitSignature: the server's signature of a resource's bytes.
package so.ems;

import java.io.Serializable;
import java.security.PublicKey;

public class EMSDigitSignature implements Serializable {

    private final String algorithm;
    private final PublicKey certificate;
    private final byte[] digit;

    public EMSDigitSignature(String algorithm, PublicKey certificate, byte[] digit) {
        this.algorithm = algorithm;
        this.certificate = certificate;
        this.digit = digit;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /** The key that verifies the signature. */
    public PublicKey getCertificate() {
        return certificate;
    }

    public byte[] getDigit() {
        return digit;
    }
}
