/*
 * Bridges the two P-256 ECDSA signature encodings with static methods only: toRawSignature
 * strictly parses DER into 64 bytes, and verify re-encodes 64 bytes through toDer before the
 * platform SHA256withECDSA check. Malformed input raises IllegalArgumentException when parsing and
 * SignatureException when verifying.
 */
package app.account;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Converts P-256 ECDSA signatures between DER and the 64-byte r||s form the page receives.
 */
public abstract class ProofSignatures {

    /**
     * Parses SEQUENCE { INTEGER r, INTEGER s } with short-form lengths and no trailing bytes.
     * Each integer must be minimally encoded, positive and fit in 32 bytes.
     */
    public static byte[] toRawSignature(byte[] der) {
        // The smallest accepted form is eight bytes, 30 06 02 01 r 02 01 s, and the second byte
        // must count exactly the bytes after it.
        if (der == null || der.length < 8 || der[0] != 0x30 || (der[1] & 0xff) != der.length - 2) {
            throw new IllegalArgumentException("invalid DER signature");
        }
        byte[] raw = new byte[64];
        int offset = 2;
        for (int part = 0; part < 2; part++) {
            if (offset + 2 > der.length || der[offset] != 0x02) {
                throw new IllegalArgumentException("invalid DER integer");
            }
            int length = der[offset + 1] & 0xff;
            int start = offset + 2;
            // For example 33 bytes starting 00 80 pass, since the zero keeps the value
            // non-negative, while 00 7F fails as a redundant zero.
            if (length < 1 || length > 33 || start + length > der.length
                    || (der[start] & 0x80) != 0 || (length == 33 && der[start] != 0)
                    || (length > 1 && der[start] == 0 && (der[start + 1] & 0x80) == 0)) {
                throw new IllegalArgumentException("invalid DER integer");
            }
            byte[] value = Arrays.copyOfRange(der, start, start + length);
            if (length == 33) {
                value = Arrays.copyOfRange(value, 1, 33);
            }
            // Right-aligns each value in its 32-byte half: a 31-byte r lands at index 1, with
            // index 0 left zero.
            System.arraycopy(value, 0, raw, part * 32 + 32 - value.length, value.length);
            offset = start + length;
        }
        if (offset != der.length) {
            throw new IllegalArgumentException("trailing DER bytes");
        }
        return raw;
    }

    /**
     * Verifies a 64-byte r||s signature of message with the P-256 SubjectPublicKeyInfo.
     */
    public static void verify(byte[] subjectPublicKeyInfo, byte[] message, byte[] raw)
            throws GeneralSecurityException {
        if (raw == null || raw.length != 64) {
            throw new SignatureException("invalid raw signature length");
        }
        // Key decoding and algorithm lookup errors propagate as other GeneralSecurityException
        // types.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfo));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(message);
        if (!verifier.verify(toDer(raw))) {
            throw new SignatureException("proof signature does not verify");
        }
    }

    static byte[] toDer(byte[] raw) {
        // Signum 1 reads each half as unsigned; toByteArray gives the minimal form and adds a 00
        // byte when the top bit is set, so each part is 1 to 33 bytes.
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30;
        // At most 6 + 33 + 33 = 72 bytes, so each length fits one short-form byte.
        der[1] = (byte) (der.length - 2);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }
}
