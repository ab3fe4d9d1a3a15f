// Stand-in for the Android keystore, a device part Robolectric lacks. Software only: AES key bytes
// come from the next JCA provider and stay hidden in memory under the spec's alias.
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** KeyGenerator AES: only init(KeyGenParameterSpec); makes a stored, non-exporting key. */
final class KeystoreKeyGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private int keySize;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
        throw new IllegalStateException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int size, SecureRandom random) {
        throw new InvalidParameterException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Only KeyGenParameterSpec is supported");
        }
        KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
        // An unset key size gives 256 bits here, whereas Android's keystore AES generator defaults
        // to 128.
        int size = keySpec.getKeySize() < 0 ? 256 : keySpec.getKeySize();
        if (size != 128 && size != 192 && size != 256) {
            throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
        }
        spec = keySpec;
        keySize = size;
        this.random = random;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null) {
            throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
        }
        try {
            // No provider named: this generator refuses init(int), so JCA moves to the next one.
            KeyGenerator aes = KeyGenerator.getInstance("AES");
            aes.init(keySize, random);
            KeystoreKeys.Secret key = new KeystoreKeys.Secret(spec, keySize, aes.generateKey());
            AndroidKeyStoreProvider.ENTRIES.put(spec.getKeystoreAlias(),
                    new AndroidKeyStoreProvider.Entry(key, null));
            return key;
        } catch (GeneralSecurityException e) {
            throw new ProviderException("AES key generation failed", e);
        }
    }
}
