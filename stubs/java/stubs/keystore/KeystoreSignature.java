// Stand-in for the Android keystore, a device part Robolectric lacks. Software only: signing with
// a stored EC key runs in the next JCA provider on the hidden key; other keys pass through.
package stubs.keystore;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/** Signature SHA256withECDSA (DER-encoded signatures). */
final class KeystoreSignature extends SignatureSpi {
    private Signature ecdsa;

    /** A fresh JCA-selected signature; this provider only claims keystore keys, so it is skipped. */
    private Signature delegate() {
        try {
            return ecdsa = Signature.getInstance("SHA256withECDSA");
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * The stored spec is not consulted, so a key whose purposes lack signing or whose digests lack
     * SHA-256 still signs here; Android's keystore refuses such a key at init.
     */
    private static PrivateKey real(PrivateKey key) {
        return key instanceof KeystoreKeys.Private ? ((KeystoreKeys.Private) key).real : key;
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        delegate().initVerify(key);
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        delegate().initSign(real(key));
    }

    @Override
    protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        delegate().initSign(real(key), random);
    }

    @Override protected void engineUpdate(byte b) throws SignatureException { ecdsa.update(b); }
    @Override protected byte[] engineSign() throws SignatureException { return ecdsa.sign(); }
    @Override protected boolean engineVerify(byte[] signature) throws SignatureException { return ecdsa.verify(signature); }
    @Override protected AlgorithmParameters engineGetParameters() { return null; }

    @Override
    protected void engineUpdate(byte[] data, int offset, int length) throws SignatureException {
        ecdsa.update(data, offset, length);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("ECDSA takes no parameters");
        }
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("Unsupported: " + param);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("Unsupported: " + param);
    }
}
