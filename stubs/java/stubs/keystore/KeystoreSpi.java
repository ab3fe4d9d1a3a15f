// Stand-in for the Android keystore, a device part Robolectric lacks. Software only: the
// KeyStore view over the in-memory entries of AndroidKeyStoreProvider.
package stubs.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import javax.crypto.SecretKey;

/** KeyStore "AndroidKeyStore": load(null), lookups and deleteEntry; keys come from generators. */
final class KeystoreSpi extends KeyStoreSpi {
    private static final Map<String, AndroidKeyStoreProvider.Entry> ENTRIES =
            AndroidKeyStoreProvider.ENTRIES;
    private static final AndroidKeyStoreProvider.Entry NONE =
            new AndroidKeyStoreProvider.Entry(null, null);

    private static AndroidKeyStoreProvider.Entry entry(String alias) {
        return alias == null ? NONE : ENTRIES.getOrDefault(alias, NONE);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        if (stream != null) {
            throw new IOException("AndroidKeyStore does not load from a stream");
        }
    }

    /** PrivateKeyEntry for EC pairs, SecretKeyEntry for AES keys; no protection parameter. */
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
        AndroidKeyStoreProvider.Entry entry = entry(alias);
        if (entry.key instanceof PrivateKey) {
            return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key,
                    new Certificate[] {entry.certificate});
        }
        return entry.key == null ? null : new KeyStore.SecretKeyEntry((SecretKey) entry.key);
    }

    @Override public Key engineGetKey(String alias, char[] password) { return entry(alias).key; }
    @Override public Certificate engineGetCertificate(String alias) { return entry(alias).certificate; }
    @Override public boolean engineContainsAlias(String alias) { return entry(alias) != NONE; }
    @Override public boolean engineIsKeyEntry(String alias) { return entry(alias) != NONE; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
    @Override public int engineSize() { return ENTRIES.size(); }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate certificate = engineGetCertificate(alias);
        return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        AndroidKeyStoreProvider.Entry entry = entry(alias);
        return entry == NONE ? null : new Date(entry.created.getTime());
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        for (Map.Entry<String, AndroidKeyStoreProvider.Entry> e : ENTRIES.entrySet()) {
            if (certificate != null && certificate.equals(e.getValue().certificate)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // Importing is always refused here, so setEntry with a key fails too; Android's keystore
        // imports existing keys given a KeyProtection parameter.
        throw new KeyStoreException("Keys are created with KeyGenerator or KeyPairGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Keys are created with KeyGenerator or KeyPairGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate)
            throws KeyStoreException {
        // Android's keystore stores trusted certificates as certificate entries; here they are
        // refused, which is why engineIsCertificateEntry always answers false.
        throw new KeyStoreException("Certificate entries are not supported");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("AndroidKeyStore is not stored");
    }
}
