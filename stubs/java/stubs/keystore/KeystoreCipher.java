// Stand-in for the Android keystore, a device part Robolectric lacks. Software only: AES-GCM with
// a stored key runs in the next JCA provider on the hidden key; other keys pass through as given.
package stubs.keystore;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Cipher AES/GCM/NoPadding. Encrypting without parameters lets the provider pick a random 12-byte
 * IV (128-bit tag), read back with getIV(); a stored key that requires randomized encryption
 * refuses a caller-supplied IV, as on a device.
 */
final class KeystoreCipher extends CipherSpi {
    private Cipher gcm;

    /** A fresh JCA-selected cipher; this provider only claims keystore keys, so it is skipped. */
    private Cipher delegate() {
        try {
            return gcm = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * The stored spec is never consulted when unwrapping, so its purposes, block modes and
     * user-authentication requirement are ignored; Android's keystore refuses such a key at init
     * when the purpose does not match or the user has not authenticated.
     */
    private static Key real(Key key) {
        return key instanceof KeystoreKeys.Secret ? ((KeystoreKeys.Secret) key).real : key;
    }

    private static void checkCallerIv(int mode, Key key, Object params)
            throws InvalidAlgorithmParameterException {
        if (params != null && mode == Cipher.ENCRYPT_MODE && key instanceof KeystoreKeys.Secret
                && ((KeystoreKeys.Secret) key).spec.isRandomizedEncryptionRequired()) {
            throw new InvalidAlgorithmParameterException("Caller-provided IV not permitted");
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Only GCM with no padding is accepted here, while Android's keystore also offers CBC, CTR
        // and ECB modes and PKCS7 padding for AES keys.
        if (!"GCM".equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException("Only GCM: " + mode);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"NoPadding".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
    }

    @Override protected int engineGetBlockSize() { return 16; }
    @Override protected int engineGetOutputSize(int length) { return gcm.getOutputSize(length); }
    @Override protected byte[] engineGetIV() { return gcm == null ? null : gcm.getIV(); }
    @Override protected AlgorithmParameters engineGetParameters() { return gcm == null ? null : gcm.getParameters(); }


    @Override
    protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
        delegate().init(mode, real(key), random);
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        checkCallerIv(mode, key, params);
        delegate().init(mode, real(key), params, random);
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        checkCallerIv(mode, key, params);
        delegate().init(mode, real(key), params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] in, int offset, int length) {
        return gcm.update(in, offset, length);
    }

    @Override
    protected int engineUpdate(byte[] in, int offset, int length, byte[] out, int outOffset)
            throws ShortBufferException {
        return gcm.update(in, offset, length, out, outOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int offset, int length)
            throws IllegalBlockSizeException, BadPaddingException {
        return gcm.doFinal(in, offset, length);
    }

    @Override
    protected int engineDoFinal(byte[] in, int offset, int length, byte[] out, int outOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return gcm.doFinal(in, offset, length, out, outOffset);
    }

    @Override protected void engineUpdateAAD(byte[] aad, int offset, int length) { gcm.updateAAD(aad, offset, length); }
    @Override protected void engineUpdateAAD(ByteBuffer aad) { gcm.updateAAD(aad); }
}
