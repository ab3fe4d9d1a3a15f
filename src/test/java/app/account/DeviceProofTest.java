/*
 * Checks the device-proof key paths. pairingIdentity creates per-installation and per-device EC
 * keys, deviceProofKeyBinding names only keys that already exist, and signDeviceProof signs only
 * correctly framed messages. It also covers DeviceKeyAttestor's status and failure codes on
 * hand-built key entries. Requests go through the bridge's JSON invoke with an optional identity
 * object, and the stub key store is reset before each test.
 */
package app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.keys.DeviceKeyAttestor;
import app.proof.SignResult;
import com.talranex.android.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceProofTest {
    private static final String P = "com.talranex.android.";
    private MainActivity a;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.reset();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private JSONObject call(String operation, Object value, Object identity) throws Exception {
        return new JSONObject(a.bridge.invoke(new JSONObject().put("documentNonce", a.bridge.documentNonce)
                .put("operation", operation).put("value", value == null ? JSONObject.NULL : value)
                .put("identity", identity == null ? JSONObject.NULL : identity).toString()));
    }

    /**
     * Identity with schema version 1, a device ID, a key reference of scoped or legacy, and
     * whether a missing key may be created.
     */
    private static JSONObject id(String deviceId, String reference, boolean create) throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("deviceID", deviceId)
                .put("keyReference", reference).put("create", create);
    }

    /**
     * Decodes Base64 from the reply: the whole value when name is null, otherwise one field of the
     * value object.
     */
    private static byte[] b64(JSONObject reply, String name) throws Exception {
        Object value = reply.get("value");
        return Base64.decode(name == null ? (String) value : ((JSONObject) value).getString(name), Base64.NO_WRAP);
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    @Test
    public void pairingIdentityCreatesKeyAndReportsIt() throws Exception {
        JSONObject installation = call("pairingIdentity", null, null);
        String device = uuid();
        JSONObject scoped = call("pairingIdentity", null, id(device, "scoped", true));
        for (JSONObject reply : new JSONObject[] {installation, scoped}) {
            assertTrue(reply.toString(), reply.getBoolean("ok"));
            JSONObject value = reply.getJSONObject("value");
            assertEquals("android", value.getString("platform"));
            assertFalse(value.getString("displayName").isEmpty());
            byte[] spki = b64(reply, "publicKey");
            // 91 bytes is the DER SubjectPublicKeyInfo of an uncompressed P-256 key, and
            // keyBinding must be its SHA-256 digest.
            assertEquals(91, spki.length);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(spki), b64(reply, "keyBinding"));
        }
        // A scoped key differs from the installation key and is stored under the installation
        // alias plus the device ID.
        assertFalse(MessageDigest.isEqual(b64(installation, "publicKey"), b64(scoped, "publicKey")));
        KeyStore keyStore = DeviceKeyAttestor.loadKeyStore();
        assertTrue(keyStore.containsAlias("com.talranex.android.local-device-proof-key"));
        assertTrue(keyStore.containsAlias("com.talranex.android.local-device-proof-key.account-device." + device));
    }

    @Test
    public void deviceProofKeyBindingNamesExistingKeyOnly() throws Exception {
        String device = uuid();
        byte[] scoped = b64(call("pairingIdentity", null, id(device, "scoped", true)), "keyBinding");
        // Without create, a scoped identity returns the binding of the key already made.
        assertArrayEquals(scoped, b64(call("deviceProofKeyBinding", null, id(device, "scoped", false)), null));
        byte[] installation = b64(call("deviceProofKeyBinding", null, null), null);
        assertArrayEquals(b64(call("pairingIdentity", null, null), "keyBinding"), installation);
        String controller = call("controllerDeviceID", null, null).getString("value");
        // The legacy reference with the controller device ID maps to the installation key.
        assertArrayEquals(installation, b64(call("deviceProofKeyBinding", null, id(controller, "legacy", false)), null));
        // These are refused: legacy with another ID, scoped with the controller ID, an uppercase
        // UUID, a non-UUID, create set to true, and a scoped device that has no key.
        for (JSONObject identity : new JSONObject[] {id(device, "legacy", false), id(controller, "scoped", false),
                id(device.toUpperCase(Locale.ROOT), "scoped", false), id("not-a-uuid", "scoped", false),
                id(device, "scoped", true), id(uuid(), "scoped", false)}) {
            assertFalse(identity.toString(), call("deviceProofKeyBinding", null, identity).getBoolean("ok"));
        }
    }

    @Test
    public void signDeviceProofSignsBoundMessage() throws Exception {
        JSONObject identity = call("pairingIdentity", null, null);
        byte[] spki = b64(identity, "publicKey");
        byte[] message = message("WPPROOF0", b64(identity, "keyBinding"));
        JSONObject reply = call("signDeviceProof", Base64.encodeToString(message, Base64.NO_WRAP), null);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        byte[] signature = b64(reply, null);
        // 64 bytes is a raw r then s P-256 signature, so it is checked with the P1363-format
        // verifier.
        assertEquals(64, signature.length);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(message);
        assertTrue(verifier.verify(signature));
        byte[] other = b64(call("pairingIdentity", null, id(uuid(), "scoped", true)), "keyBinding");
        // Rejected: a binding for another key, a frame one byte short, and a different magic.
        byte[] shortMessage = Arrays.copyOf(message, 103);
        for (byte[] bad : new byte[][] {message("WPPROOF0", other), shortMessage, message("WPPROOF1", b64(identity, "keyBinding"))}) {
            assertFalse(call("signDeviceProof", Base64.encodeToString(bad, Base64.NO_WRAP), null).getBoolean("ok"));
        }
    }

    @Test
    public void evaluateKeyEntryFailureCodes() throws Exception {
        // A fresh key under the default stub gives state 2 and security level 1; the hardware case
        // below gives level 2.
        assertEquals(2, new DeviceKeyAttestor(P + "a").createProofKey().state);
        assertEquals(1, new DeviceKeyAttestor(P + "a").getStatus().securityLevel);
        new DeviceKeyAttestor(P + "b").createProofKey();
        KeyStore keyStore = DeviceKeyAttestor.loadKeyStore();
        PrivateKey stored = (PrivateKey) keyStore.getKey(P + "a", null);
        Certificate[] other = {keyStore.getCertificate(P + "b")};
        // Hand-built entries: an exportable software key, a key hiding its encoding behind an RSA
        // certificate, and a stored key paired with another alias's certificate.
        PrivateKey exportable = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        PublicKey rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        PrivateKey hidden = new PrivateKey() {
            public String getAlgorithm() { return "RSA"; }
            public String getFormat() { return null; }
            public byte[] getEncoded() { return null; }
        };
        Certificate rsaCertificate = new Certificate("X.509") {
            public byte[] getEncoded() { return new byte[0]; }
            public void verify(PublicKey key) { }
            public void verify(PublicKey key, String provider) { }
            public String toString() { return "rsa"; }
            public PublicKey getPublicKey() { return rsa; }
        };
        // Expected results: code 4 for the exportable key, code 2 for the RSA entry, and state 0
        // with code 7 when the key and certificate do not match.
        assertEquals(4, DeviceKeyAttestor.evaluateKeyEntry(new KeyStore.PrivateKeyEntry(exportable, other)).code);
        assertEquals(2, DeviceKeyAttestor.evaluateKeyEntry(
                new KeyStore.PrivateKeyEntry(hidden, new Certificate[] {rsaCertificate})).code);
        ProofResult mismatch = DeviceKeyAttestor.evaluateKeyEntry(new KeyStore.PrivateKeyEntry(stored, other));
        assertEquals(0, mismatch.state);
        assertEquals(7, mismatch.code);

        // Below API 31 a key inside secure hardware is the trusted environment's level, and ready.
        int sdk = Build.VERSION.SDK_INT;
        AndroidKeyStoreProvider.securityLevel = KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT;
        // SDK_INT is a static shared by every test, so it is set by reflection and restored in
        // finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            ProofResult hardware = new DeviceKeyAttestor(P + "c").createProofKey();
            assertEquals(2, hardware.state);
            assertEquals(2, hardware.securityLevel);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void signProofRequestFailureCodes() {
        DeviceKeyAttestor missing = new DeviceKeyAttestor(P + "missing");
        // A null or 31-byte input gives status 2, even with no key present; with valid input and
        // no key under the alias, the status is 3 and there is no value.
        assertEquals(2, missing.signProofRequest(null, new byte[32]).status);
        assertEquals(2, missing.signProofRequest(new byte[32], new byte[31]).status);
        SignResult result = missing.signProofRequest(new byte[32], new byte[32]);
        assertEquals(3, result.status);
        assertNull(result.value);
    }

    private static byte[] message(String magic, byte[] binding) {
        // Frame layout: an 8-byte ASCII magic at offset 0, random filler, and the 32-byte key
        // binding at offset 72, for 104 bytes in all.
        byte[] message = new byte[104];
        new SecureRandom().nextBytes(message);
        System.arraycopy(magic.getBytes(StandardCharsets.US_ASCII), 0, message, 0, 8);
        System.arraycopy(binding, 0, message, 72, 32);
        return message;
    }
}
