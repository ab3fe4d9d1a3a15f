// Stand-in for the Android keystore, a device part Robolectric lacks. Software only: the key
// handles below hide real JDK keys that only this package's Cipher and Signature services unwrap.
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import javax.crypto.SecretKey;

/** Non-exporting key handles: getEncoded() and getFormat() are null, as on a device. */
final class KeystoreKeys {
    private KeystoreKeys() {
    }

    /**
     * Only AES secret keys exist here and getAlgorithm is fixed, whereas Android's keystore also
     * holds HMAC keys with names such as HmacSHA256.
     */
    static final class Secret implements SecretKey {
        private static final long serialVersionUID = 1L;
        final transient KeyGenParameterSpec spec;
        final int keySize;
        final transient SecretKey real;

        Secret(KeyGenParameterSpec spec, int keySize, SecretKey real) {
            this.spec = spec;
            this.keySize = keySize;
            this.real = real;
        }

        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    static final class Private implements PrivateKey, ECKey {
        private static final long serialVersionUID = 1L;
        final transient KeyGenParameterSpec spec;
        final int keySize;
        final transient PrivateKey real;

        Private(KeyGenParameterSpec spec, int keySize, PrivateKey real) {
            this.spec = spec;
            this.keySize = keySize;
            this.real = real;
        }

        @Override public String getAlgorithm() { return "EC"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
        @Override public ECParameterSpec getParams() { return ((ECKey) real).getParams(); }
    }
}
