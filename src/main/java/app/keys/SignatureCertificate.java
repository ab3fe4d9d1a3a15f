/*
 * Clones the bytes once at construction; getBytes returns that internal array itself, not another
 * copy.
 */
package app.keys;

/** The certificate bytes of one package signature. */
public final class SignatureCertificate extends CertificateData {
    private final byte[] bytes;

    public SignatureCertificate(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }
}
