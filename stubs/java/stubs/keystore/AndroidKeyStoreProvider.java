// Stand-in for the Android keystore, a device part Robolectric lacks. Software only: keys live in
// this process's memory, and KeyInfo reports the software level unless a test sets the level of
// the device it stands for.
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * JCA provider named "AndroidKeyStore": KeyStore, KeyGenerator AES, KeyPairGenerator EC, KeyFactory
 * EC, Cipher AES/GCM/NoPadding and Signature SHA256withECDSA. Keys never export. The real crypto
 * is done by the next provider JCA picks (SunJCE/SunEC on a plain JVM, Conscrypt under
 * Robolectric): the Cipher and Signature services claim only this provider's keys and unwrap
 * them; KeyGenerator and KeyFactory, like the platform's, accept only keystore specs and keys, so
 * JCA's failover sends other requests on; KeyPairGenerator passes other requests on itself.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** One keystore for the whole process (per class loader), shared by every KeyStore instance. */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** A stored key: the non-exporting key, its certificate (EC pairs only) and creation time. */
    static final class Entry {
        final Key key;
        final X509Certificate certificate;
        final Date created = new Date();
        Entry(Key key, X509Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Software stand-in for the Android keystore");
        // Only these six services are offered. The platform keystore also provides RSA key pairs,
        // HMAC key generators and further ciphers and signatures, which getInstance with this
        // provider rejects.
        service("KeyStore", NAME, KeystoreSpi.class, KeystoreSpi::new);
        service("KeyGenerator", "AES", KeystoreKeyGenerator.class, KeystoreKeyGenerator::new);
        service("KeyPairGenerator", "EC", KeystoreKeyPairGenerator.class, KeystoreKeyPairGenerator::new);
        service("KeyFactory", "EC", KeystoreKeyFactory.class, KeystoreKeyFactory::new);
        service("Cipher", "AES/GCM/NoPadding", KeystoreCipher.class, KeystoreCipher::new);
        service("Signature", "SHA256withECDSA", KeystoreSignature.class, KeystoreSignature::new);
    }

    private void service(String type, String algorithm, Class<?> spi, Supplier<Object> factory) {
        putService(new Service(this, type, algorithm, spi.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return factory.get();
            }

            /** JCA's delayed provider selection brings only keystore keys here. */
            @Override
            public boolean supportsParameter(Object key) {
                return key instanceof KeystoreKeys.Secret || key instanceof KeystoreKeys.Private;
            }
        });
    }

    /**
     * Puts this provider first, as the platform does before app code runs. A different provider
     * registered under the same name (or ours from another class loader) is removed; ours is moved
     * back to the front if another provider (Robolectric re-inserts Conscrypt per test) got ahead.
     */
    public static synchronized void install() {
        Provider[] providers = Security.getProviders();
        if (providers.length > 0 && providers[0].getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        Provider existing = Security.getProvider(NAME);
        Provider ours = existing != null && existing.getClass() == AndroidKeyStoreProvider.class
                ? existing : new AndroidKeyStoreProvider();
        if (existing != null) {
            Security.removeProvider(NAME);
        }
        Security.insertProviderAt(ours, 1);
    }

    /** The level KeyInfo reports; a test may stand for a device with secure hardware. */
    public static int securityLevel = KeyProperties.SECURITY_LEVEL_SOFTWARE;

    /** Deletes every key and goes back to the software level (tests call this between tests). */
    public static void reset() {
        ENTRIES.clear();
        securityLevel = KeyProperties.SECURITY_LEVEL_SOFTWARE;
    }

    /** What the platform reports for a key generated from {@code spec}, at securityLevel. */
    static KeyInfo keyInfo(KeyGenParameterSpec spec, int keySize) {
        // The false argument reports that user authentication is never enforced by secure
        // hardware, even when securityLevel stands for a hardware-backed device, whereas the
        // platform reports what the key actually has.
        return new KeyInfo(spec.getKeystoreAlias(), securityLevel != KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.ORIGIN_GENERATED, keySize,
                spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                spec.isDigestsSpecified() ? spec.getDigests() : new String[0], spec.getBlockModes(),
                spec.isUserAuthenticationRequired(),
                spec.getUserAuthenticationValidityDurationSeconds(),
                spec.getUserAuthenticationType(), false, spec.isUserAuthenticationValidWhileOnBody(),
                spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(),
                spec.isInvalidatedByBiometricEnrollment(), spec.isUserConfirmationRequired(),
                securityLevel, spec.getMaxUsageCount());
    }
}
