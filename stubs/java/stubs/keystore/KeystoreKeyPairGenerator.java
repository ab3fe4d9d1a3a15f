// Stand-in for the Android keystore, a device part Robolectric lacks. Software only: EC pairs come
// from the next JCA provider and are stored with a self-signed X.509 certificate built here.
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.InvalidParameterException;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * KeyPairGenerator EC: initialize(KeyGenParameterSpec) makes a stored, non-exporting pair. Other
 * requests go to the next provider's EC generator, because this provider sits first and JCA's
 * failover skips generators that subclass KeyPairGenerator (Conscrypt's, Bouncy Castle's).
 */
final class KeystoreKeyPairGenerator extends KeyPairGeneratorSpi {
    /** AlgorithmIdentifier ecdsa-with-SHA256 (1.2.840.10045.4.3.2), no parameters. */
    private static final byte[] ECDSA_SHA256 = {
        0x30, 0x0a, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02};

    private interface Init {
        void apply(KeyPairGenerator generator) throws GeneralSecurityException;
    }

    private KeyGenParameterSpec spec;
    private Init init = generator -> { };

    /** The EC generator of the first other provider, in JCA order, that accepts {@code init}. */
    private static KeyPairGenerator other(Init init) throws GeneralSecurityException {
        GeneralSecurityException failure = new NoSuchAlgorithmException("No other EC generator");
        for (Provider provider : Security.getProviders()) {
            try {
                if (!AndroidKeyStoreProvider.NAME.equals(provider.getName())) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
                    init.apply(generator);
                    return generator;
                }
            } catch (NoSuchAlgorithmException e) {
                // Not offered here (SunEC cannot even start while Conscrypt is ahead of it).
            } catch (GeneralSecurityException | RuntimeException e) {
                if (failure instanceof NoSuchAlgorithmException) {
                    failure = new InvalidAlgorithmParameterException(e.getMessage(), e);
                }
            }
        }
        throw failure;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        Init candidate = generator -> generator.initialize(keySize, random);
        try {
            other(candidate);
        } catch (GeneralSecurityException e) {
            throw (InvalidParameterException) new InvalidParameterException(e.getMessage()).initCause(e);
        }
        spec = null;
        init = candidate;
    }

    /** A KeyGenParameterSpec names its curve or key size (default P-256); other specs pass on. */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        AlgorithmParameterSpec curve = params;
        if (params instanceof KeyGenParameterSpec) {
            KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
            curve = keySpec.getAlgorithmParameterSpec();
            int size = keySpec.getKeySize() < 0 ? 256 : keySpec.getKeySize();
            if (curve == null) {
                curve = new ECGenParameterSpec(size == 521 ? "secp521r1" : "secp" + size + "r1");
            } else if (!(curve instanceof ECGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("EC keys need an ECGenParameterSpec");
            }
        }
        AlgorithmParameterSpec ecSpec = curve;
        Init candidate = generator -> generator.initialize(ecSpec, random);
        try {
            other(candidate);
        } catch (GeneralSecurityException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage(), e);
        }
        spec = params instanceof KeyGenParameterSpec ? (KeyGenParameterSpec) params : null;
        init = candidate;
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            KeyPair pair = other(init).generateKeyPair();
            if (spec == null) {
                return pair;
            }
            // An attestation challenge in the spec is ignored, so the stored chain is always this
            // one certificate; on a device such a request yields a chain of attestation
            // certificates.
            X509Certificate certificate = selfSigned(spec, pair);
            int size = ((ECKey) pair.getPublic()).getParams().getCurve().getField().getFieldSize();
            KeystoreKeys.Private key = new KeystoreKeys.Private(spec, size, pair.getPrivate());
            AndroidKeyStoreProvider.ENTRIES.put(spec.getKeystoreAlias(),
                    new AndroidKeyStoreProvider.Entry(key, certificate));
            return new KeyPair(certificate.getPublicKey(), key);
        } catch (GeneralSecurityException e) {
            throw new ProviderException("EC key generation failed", e);
        }
    }

    /** An X.509 v1 certificate for the pair's public key, subject and issuer from the spec. */
    private static X509Certificate selfSigned(KeyGenParameterSpec spec, KeyPair pair)
            throws GeneralSecurityException {
        byte[] name = spec.getCertificateSubject().getEncoded();
        // The certificate is always X.509 v1 and always signed with SHA256withECDSA, whatever
        // purposes and digests the spec allows; Android's keystore builds a v3 certificate and
        // signs it with the key only when the key may sign, otherwise giving it a placeholder
        // signature.
        byte[] tbs = der(0x30, der(0x02, spec.getCertificateSerialNumber().toByteArray()),
                ECDSA_SHA256, name,
                der(0x30, time(spec.getCertificateNotBefore()), time(spec.getCertificateNotAfter())),
                name, pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] certificate = der(0x30, tbs, ECDSA_SHA256, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
    }

    /** UTCTime for 1950-2049, GeneralizedTime otherwise (RFC 5280 4.1.2.5). */
    private static byte[] time(Date date) {
        ZonedDateTime utc = date.toInstant().atZone(ZoneOffset.UTC);
        boolean utcTime = utc.getYear() >= 1950 && utc.getYear() < 2050;
        String text = DateTimeFormatter.ofPattern(utcTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'")
                .format(utc);
        return der(utcTime ? 0x17 : 0x18, text.getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER TLV: the tag, the definite length, then the parts in order. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 6);
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            int count = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
            out.write(0x80 | count);
            for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
                out.write(length >>> shift);
            }
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
