/*
 * Equality and hash both come from getBytes, so instances of different subclasses with the same
 * bytes are equal and hash alike.
 */
package app.keys;

import java.util.Arrays;

/** A signing certificate; two are equal when their encoded bytes are. */
public abstract class CertificateData {
    public abstract byte[] getBytes();

    @Override
    public boolean equals(Object other) {
        return other instanceof CertificateData && Arrays.equals(getBytes(), ((CertificateData) other).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }
}
