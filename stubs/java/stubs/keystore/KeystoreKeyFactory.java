// Stand-in for the Android keystore, a device part Robolectric lacks. Software only: describes
// stored keys through KeyInfo, and like the platform's factory handles nothing else.
package stubs.keystore;

import android.security.keystore.KeyInfo;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * KeyFactory EC: getKeySpec(storedKey, KeyInfo.class). Everything else throws, so callers that
 * named no provider (KeyFactory.getInstance("EC")) fail over to the next one.
 */
final class KeystoreKeyFactory extends KeyFactorySpi {
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("AndroidKeyStore keys come from KeyPairGenerator");
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("AndroidKeyStore keys come from KeyPairGenerator");
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
            throws InvalidKeySpecException {
        if (!(key instanceof KeystoreKeys.Private)) {
            throw new InvalidKeySpecException("Not an AndroidKeyStore key");
        }
        if (keySpec == null || !keySpec.isAssignableFrom(KeyInfo.class)) {
            throw new InvalidKeySpecException("AndroidKeyStore keys only give KeyInfo");
        }
        KeystoreKeys.Private stored = (KeystoreKeys.Private) key;
        return keySpec.cast(AndroidKeyStoreProvider.keyInfo(stored.spec, stored.keySize));
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // The pair generator returns the certificate's plain JDK public key, so only private keys
        // are recognised here; Android's factory also translates and describes its own keystore
        // public keys.
        if (key instanceof KeystoreKeys.Private) {
            return key;
        }
        throw new InvalidKeyException("Not an AndroidKeyStore key");
    }
}
