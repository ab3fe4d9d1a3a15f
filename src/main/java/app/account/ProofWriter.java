/*
 * Holds the ASCII proof magic and writes 32-byte SHA-256 fields, throwing for null or any other
 * length before anything is written to the output.
 */
package app.account;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public abstract class ProofWriter {
    public static final byte[] proofMagic =
        "WPPROOF0".getBytes(StandardCharsets.US_ASCII);

    public static void writeSha256(ByteArrayOutputStream output, byte[] value) {
        if (value == null || value.length != 32) {
            throw new IllegalArgumentException("invalid field length");
        }
        output.write(value, 0, value.length);
    }
}
