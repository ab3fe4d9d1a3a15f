/*
 * Bundles unrelated callbacks and helpers behind one object, and most instance methods read its
 * single holder field as a different type: a key alias for the Android Keystore proof-key methods,
 * a marker file for the deletion checks, and otherwise a menu presenter, dialog fragment, camera
 * session, Galois field, binder request or profile-install receiver. For a proof key,
 * createProofKey generates a P-256 signing key, then calls getStatus, which calls
 * evaluateKeyEntry. That check confirms the key material cannot be exported, is EC at a known
 * security level, and can sign and verify a fresh challenge. signProofRequest and
 * getDeviceIdentity use a key only when that check reports state 2, and both re-read the
 * certificate to confirm the public key is unchanged. Static helpers match a package's signing
 * certificates against fixed trusted lists, and correctErrors repairs a Reed-Solomon codeword in
 * place.
 */
package app.keys;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Parcel;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.talranex.android.R;

import app.account.ByteSecrets;
import app.account.OAuthValidator;
import app.account.ProofResult;
import app.account.ProofSignatures;
import app.account.ProofWriter;
import app.binder.BaseProxy;
import app.camera.CameraSession;
import app.client.ServiceClient;
import app.client.ServiceProxy;
import app.collect.ArrayBackedList;
import app.collect.FixedList;
import app.collect.ListCursor;
import app.common.Checks;
import app.common.RequestData;
import app.menu.MenuCallback;
import app.menu.MenuModel;
import app.menu.SubMenuModel;
import app.menuview.MenuStateListener;
import app.menuview.ToolbarMenuPresenter;
import app.parcel.ParcelCodec;
import app.profile.InstallDiagnostics;
import app.proof.SignResult;
import app.reedsolomon.DecodeException;
import app.reedsolomon.GaloisField;
import app.reedsolomon.Polynomial;
import app.remote.RemoteInvocation;
import app.tasks.TaskResult;
import app.util.ArrayChecks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.List;

public final class DeviceKeyAttestor implements Observer, MenuCallback, MenuStateListener, RemoteInvocation, InstallDiagnostics {
    /**
     * Process-wide instance, set only by getInstance under the class lock and never cleared.
     */
    public static DeviceKeyAttestor instance;
    /**
     * Set once by the constructor. Each method casts it to the type it expects, so calling a
     * method on an instance built around a different holder type fails with ClassCastException.
     */
    public final Object holder;

    /**
     * Both checks run under the class lock, so only the first call builds the instance. That call
     * also records the application context in CertificateRegistry, taking that class's own lock,
     * or logs a warning if a context was already recorded. Later calls return the same instance
     * and ignore their context argument.
     */
    public static DeviceKeyAttestor getInstance(Context context) {
        DeviceKeyAttestor deviceKeyAttestor;
        Checks.checkNotNull(context);
        synchronized (DeviceKeyAttestor.class) {
            if (instance == null) {
                CertificateLookup lookup = CertificateRegistry.lookup;
                synchronized (CertificateRegistry.class) {
                    if (CertificateRegistry.appContext == null) {
                        CertificateRegistry.appContext = context.getApplicationContext();
                    } else {
                        Log.w("GoogleCertificates", "GoogleCertificates has been initialized already");
                    }
                }
                instance = new DeviceKeyAttestor(context);
            }
            deviceKeyAttestor = instance;
        }
        return deviceKeyAttestor;
    }

    /**
     * Stores the holder unchanged, with no check. An argument whose static type is String, File or
     * Context selects the more specific constructor below, so only other static types reach this
     * one.
     */
    public DeviceKeyAttestor(Object holder) {
        this.holder = holder;
    }

    @Override
    public void forwardStateChange(MenuModel menu, boolean allMenusAreClosing) {
        if (menu instanceof SubMenuModel) {
            ((SubMenuModel) menu).parentMenu.getRootMenu().close(false);
        }
        MenuCallback callback = ((ToolbarMenuPresenter) this.holder).callback;
        if (callback != null) {
            callback.forwardStateChange(menu, allMenusAreClosing);
        }
    }

    @Override
    public void onChanged(Object value) {
        LifecycleOwner owner = (LifecycleOwner) value;
        DialogFragment fragment = (DialogFragment) this.holder;
        if (owner == null || !fragment.showsDialog) {
            return;
        }
        fragment.getClass();
        throw new IllegalStateException("Fragment " + fragment + " did not return a View from onCreateView() or this was called before onCreateView().");
    }

    public static KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Each call returns a new KeyStore object over the platform Android Keystore. The provider
        // loads from a null parameter without a stream.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Codes returned: 4 when the private key material is readable, 2 when either key is not EC, 3
     * for an unknown security level, 7 when the self-check signature does not verify, 5 when the
     * key was permanently invalidated, and 6 for other invalid-key errors.
     * NoSuchAlgorithmException, NoSuchProviderException and SignatureException propagate, and
     * every caller catches them as GeneralSecurityException.
     */
    public static ProofResult evaluateKeyEntry(KeyStore.PrivateKeyEntry privateKeyEntry) throws NoSuchAlgorithmException, NoSuchProviderException, SignatureException, InvalidKeySpecException {
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();
        byte[] encoded = privateKey.getEncoded();
        // A key held inside the Keystore normally has no encoding. A non-null array means the
        // bytes are exposed, so they are zeroed before the key is rejected.
        if (encoded != null) {
            Arrays.fill(encoded, (byte) 0);
            return ProofResult.failure(4);
        }
        if (privateKey.getFormat() != null) {
            return ProofResult.failure(4);
        }
        PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
        if (!"EC".equalsIgnoreCase(privateKey.getAlgorithm()) || !"EC".equalsIgnoreCase(publicKey.getAlgorithm())) {
            return ProofResult.failure(2);
        }
        // KeyInfo can only be read through a KeyFactory from the same Keystore provider that holds
        // the key.
        KeyInfo keyInfo = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore").getKeySpec(privateKey, KeyInfo.class);
        int securityLevel;
        // From API 31, software maps to 1, trusted environment to 2 and StrongBox to 3, while
        // unknown levels become 4. Below 31, a key outside secure hardware maps to 1 and one
        // inside it to 2. Level 4 is rejected as code 3.
        if (Build.VERSION.SDK_INT >= 31) {
            int level = keyInfo.getSecurityLevel();
            if (level == 0) {
                securityLevel = 1;
            } else if (level == 1) {
                securityLevel = 2;
            } else if (level == 2) {
                securityLevel = 3;
            } else {
                securityLevel = 4;
            }
        } else if (!keyInfo.isInsideSecureHardware()) {
            securityLevel = 1;
        } else {
            securityLevel = 2;
        }
        if (securityLevel == 4) {
            return ProofResult.failure(3);
        }
        // Sign and verify a random challenge to prove the key is usable
        byte[] challenge = new byte[32];
        // A new random challenge on every call means the sign and verify below always run against
        // the live key.
        new SecureRandom().nextBytes(challenge);
        byte[] signature = null;
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey);
            signer.update(challenge);
            signature = signer.sign();
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(challenge);
            if (!verifier.verify(signature)) {
                return ProofResult.failure(7);
            }
            // Success is state 2 with the mapped level 1, 2 or 3. Callers in this class treat only
            // state 2 as a usable key.
            return new ProofResult(2, securityLevel, 1);
        } catch (KeyPermanentlyInvalidatedException e) {
            return ProofResult.failure(5);
        } catch (InvalidKeyException e) {
            // KeyPermanentlyInvalidatedException is a subclass of InvalidKeyException, so a direct
            // one is caught above. This branch searches the cause chain for a wrapped one: any
            // depth gives 5, and a chain without one gives 6.
            int code = 6;
            Throwable cause = e;
            while (true) {
                if (cause == null) {
                    break;
                }
                if (cause instanceof KeyPermanentlyInvalidatedException) {
                    code = 5;
                    break;
                }
                cause = cause.getCause();
            }
            return ProofResult.failure(code);
        } finally {
            // Runs on every exit, including success, failure codes and propagated exceptions, so
            // neither the challenge nor the signature outlives the call.
            Arrays.fill(challenge, (byte) 0);
            if (signature != null) {
                Arrays.fill(signature, (byte) 0);
            }
        }
    }

    /**
     * Returns false for a null package. Otherwise it collects the package's signing certificates
     * and returns true if any of them equals, byte for byte, any certificate in the chosen trusted
     * list.
     */
    public static final boolean isGoogleSignedPackage(PackageInfo packageInfo, boolean includeSystemKeys) {
        ArrayBackedList certificates;
        if (packageInfo == null) {
            return false;
        }
        // For these two package names, the wider list is allowed only when ApplicationInfo.flags
        // has bit 1 or bit 128 set, which the platform defines as a system or updated-system app.
        // A null applicationInfo turns it off. For other packages the argument is used as passed.
        if (includeSystemKeys && ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName))) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            includeSystemKeys = applicationInfo != null && (applicationInfo.flags & 129) != 0;
        }
        try {
            FixedList trusted = includeSystemKeys ? TrustedCertificates.allCertificates : TrustedCertificates.releaseCertificates;
            // Below API 28 only the legacy signatures array exists, and only a package with
            // exactly one signature yields a certificate. No signatures or several leave the list
            // empty, which leads to the fallback below.
            if (Build.VERSION.SDK_INT < 28) {
                byte[] signatureBytes = null;
                android.content.pm.Signature[] signatures = packageInfo.signatures;
                if (signatures != null && signatures.length == 1) {
                    signatureBytes = signatures[0].toByteArray();
                }
                if (signatureBytes != null) {
                    ListCursor emptyCursor = FixedList.EMPTY_CURSOR;
                    Object[] elements = {signatureBytes};
                    ArrayChecks.checkElementsNotNull(elements, 1);
                    certificates = new ArrayBackedList(elements, 1);
                } else {
                    ListCursor emptyCursor = FixedList.EMPTY_CURSOR;
                    certificates = ArrayBackedList.EMPTY;
                }
            } else if (Build.VERSION.SDK_INT < 28) {
                throw new IllegalStateException();
            } else {
                SigningInfo signingInfo = packageInfo.signingInfo;
                // From API 28 the full signing history is used, so a certificate an app rotated
                // away from can still match. Multiple signers or a missing history give an empty
                // list.
                if (signingInfo != null && !signingInfo.hasMultipleSigners() && signingInfo.getSigningCertificateHistory() != null) {
                    ListCursor emptyCursor = FixedList.EMPTY_CURSOR;
                    Object[] elements = new Object[4];
                    android.content.pm.Signature[] signingCertificateHistory = signingInfo.getSigningCertificateHistory();
                    int historyLength = signingCertificateHistory.length;
                    int index = 0;
                    int size = 0;
                    while (index < historyLength) {
                        byte[] certificate = signingCertificateHistory[index].toByteArray();
                        certificate.getClass();
                        // Growth follows the usual rule of half again plus one: with capacity 4
                        // and a fifth certificate, capacity becomes 4 + 2 + 1 = 7. A size that
                        // overflows int throws, and a capacity that overflows is capped at
                        // Integer.MAX_VALUE.
                        int capacity = elements.length;
                        int newSize = size + 1;
                        if (newSize < 0) {
                            throw new IllegalArgumentException("cannot store more than Integer.MAX_VALUE elements");
                        }
                        int newCapacity;
                        if (newSize <= capacity) {
                            newCapacity = capacity;
                        } else {
                            newCapacity = capacity + (capacity >> 1) + 1;
                            if (newCapacity < newSize) {
                                int highestOneBit = Integer.highestOneBit(size);
                                newCapacity = highestOneBit + highestOneBit;
                            }
                            if (newCapacity < 0) {
                                newCapacity = Integer.MAX_VALUE;
                            }
                        }
                        if (newCapacity > capacity) {
                            elements = Arrays.copyOf(elements, newCapacity);
                        }
                        elements[size] = certificate;
                        index++;
                        size = newSize;
                    }
                    if (size == 0) {
                        certificates = ArrayBackedList.EMPTY;
                    } else {
                        certificates = new ArrayBackedList(elements, size);
                    }
                } else {
                    ListCursor emptyCursor = FixedList.EMPTY_CURSOR;
                    certificates = ArrayBackedList.EMPTY;
                }
            }
            // Every certificate in the history is tried against every trusted entry, so the order
            // within the history does not affect the result. A non-empty list with no match gives
            // false without using the fallback.
            if (!certificates.isEmpty()) {
                List certificateList = certificates.asList();
                int count = certificateList.size();
                for (int position = 0; position < count; position++) {
                    byte[] certificate = (byte[]) certificateList.get(position);
                    ListCursor cursor = trusted.listIterator(0);
                    while (cursor.hasNext()) {
                        if (Arrays.equals(certificate, (byte[]) cursor.next())) {
                            return true;
                        }
                    }
                }
                return false;
            }
            // An empty certificate list is turned into an IllegalArgumentException on purpose, so
            // it lands in the same handler as the argument errors raised while building the list.
            throw new IllegalArgumentException("Unable to obtain package certificate history.");
        } catch (IllegalArgumentException e) {
            Log.i("GoogleSignatureVerifier", "package info is not set correctly");
            // The fallback compares the legacy single signature with every entry of
            // TrustedCertificates.certificates when system keys are allowed, and otherwise only
            // with its first entry.
            if ((includeSystemKeys ? findMatchingCertificate(packageInfo, TrustedCertificates.certificates) : findMatchingCertificate(packageInfo, TrustedCertificates.certificates[0])) == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the first candidate equal to the package's single signature, or null. A null
     * signatures array, an empty candidate list, no match, and any signature count other than one,
     * including zero, all give null.
     */
    public static CertificateData findMatchingCertificate(PackageInfo packageInfo, CertificateData... candidates) {
        android.content.pm.Signature[] signatures = packageInfo.signatures;
        if (signatures != null) {
            if (signatures.length != 1) {
                Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
                return null;
            }
            SignatureCertificate signatureCertificate = new SignatureCertificate(packageInfo.signatures[0].toByteArray());
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i].equals(signatureCertificate)) {
                    return candidates[i];
                }
            }
        }
        return null;
    }

    public DeviceKeyAttestor(String alias) {
        // A null alias, or one without this prefix, fails at construction, so the keystore methods
        // never see an alias outside the namespace.
        if (alias != null && alias.startsWith("com.talranex.android.")) {
            this.holder = alias;
        } else {
            throw new IllegalArgumentException("proof key alias must use the app namespace");
        }
    }

    public DeviceKeyAttestor(File file) {
        // Only names the marker file inside the given directory; the file is not created here.
        // isDeletionPending later checks whether it exists.
        this.holder = new File(file, "account-refresh-deletion.pending");
    }

    public DeviceKeyAttestor(Context context) {
        // Keeps the application context, not the one passed in, so an instance built from a
        // shorter-lived context does not keep it reachable.
        this.holder = context.getApplicationContext();
    }

    @Override
    public boolean isDetachable(MenuModel menu) {
        ToolbarMenuPresenter presenter = (ToolbarMenuPresenter) this.holder;
        // The holder must be a ToolbarMenuPresenter. Its root menu is never detachable. Any other
        // menu must be a SubMenuModel, or the cast below throws.
        if (menu == presenter.menu) {
            return false;
        }
        ((SubMenuModel) menu).menuItem.getClass();
        presenter.getClass();
        // Without a callback, submenus are reported as not detachable.
        MenuCallback callback = presenter.callback;
        if (callback != null) {
            return callback.isDetachable(menu);
        }
        return false;
    }

    @Override
    public void accept(Object client, Object completion) {
        try {
            BaseGmsClient serviceClient = (ServiceClient) client;
            TaskResult taskResult = (TaskResult) completion;
            BaseProxy proxy = (ServiceProxy) serviceClient.getService();
            RequestData request = (RequestData) this.holder;
            Parcel parcel = Parcel.obtain();
            parcel.writeInterfaceToken(proxy.descriptor);
            int codecMarker = ParcelCodec.marker;
            if (request == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                request.writeToParcel(parcel, 0);
            }
            try {
                proxy.remote.transact(1, parcel, null, 1);
            } finally {
                // The parcel is recycled even when transact throws, and the task is completed with
                // null only after a transact that did not throw.
                parcel.recycle();
            }
            taskResult.setResult(null);
        } catch (Throwable throwable) {
            // Any failure, including the checked RemoteException from transact, is rethrown
            // unchanged even though accept declares no exceptions.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void onCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onResultReceived(int code, Object data) {
        String message = "";
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Only codes 6, 7 and 8 log as errors, and for those the data must be a Throwable or null
        // or the cast throws. Every other code logs at debug level.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", message);
        }
        ((ProfileInstallReceiver) this.holder).setResultCode(code);
    }

    // Reed-Solomon decoding: syndromes, extended Euclidean algorithm, then error locations and magnitudes
    public void correctErrors(int[] received, int twoS) throws DecodeException {
        // received is indexed with the highest-degree coefficient first and is corrected in place.
        // twoS is the number of syndromes to compute and must be at least 0.
        int[] coefficients = received;
        GaloisField field = (GaloisField) this.holder;
        if (received.length == 0) {
            throw new IllegalArgumentException();
        }
        int length = received.length;
        // Leading zero coefficients are dropped for evaluation only. {0, 0, 5, 3} becomes {5, 3},
        // and an all-zero word becomes {0}. Error positions are still computed from
        // received.length, so they index the untrimmed array.
        if (length > 1 && received[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < length && received[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == length) {
                coefficients = new int[]{0};
            } else {
                int remaining = length - firstNonZero;
                coefficients = new int[remaining];
                System.arraycopy(received, firstNonZero, coefficients, 0, remaining);
            }
        }
        int[] syndromes = new int[twoS];
        boolean noError = true;
        for (int i = 0; i < twoS; i++) {
            // Syndrome i is the word evaluated at the field element expTable[generatorBase + i]. A
            // zero point gives the constant term, and a point of 1 gives the XOR of all
            // coefficients, since addition in GF(2^m) is XOR. Any other point uses Horner's rule.
            int point = field.expTable[field.generatorBase + i];
            int value;
            if (point == 0) {
                value = coefficients[coefficients.length - 1];
            } else if (point == 1) {
                value = 0;
                int coefficientCount = coefficients.length;
                for (int j = 0; j < coefficientCount; j++) {
                    int coefficient = coefficients[j];
                    GaloisField defaultField = GaloisField.DEFAULT_FIELD;
                    value ^= coefficient;
                }
            } else {
                value = coefficients[0];
                int coefficientCount = coefficients.length;
                for (int j = 1; j < coefficientCount; j++) {
                    value = field.multiply(point, value) ^ coefficients[j];
                }
            }
            // Stored in reverse so that syndrome 0 becomes the constant term of the highest-first
            // Polynomial built below.
            syndromes[(twoS - 1) - i] = value;
            if (value != 0) {
                noError = false;
            }
        }
        // All-zero syndromes mean the word is already valid, so received is left untouched.
        if (!noError) {
            Polynomial dividend = new Polynomial(field, syndromes);
            field.getClass();
            Polynomial zero = field.zero;
            if (twoS < 0) {
                throw new IllegalArgumentException();
            }
            // A length of twoS + 1 with a leading 1 is the monomial x^twoS, the first operand of
            // the extended Euclidean algorithm.
            int[] monomialCoefficients = new int[twoS + 1];
            monomialCoefficients[0] = 1;
            Polynomial divisor = new Polynomial(field, monomialCoefficients);
            if (divisor.degree() >= dividend.degree()) {
                Polynomial swap = divisor;
                divisor = dividend;
                dividend = swap;
            }
            Polynomial currentT = field.one;
            Polynomial previousT = zero;
            // The remainder chain stops once its degree falls below twoS / 2. With twoS = 10, the
            // loop ends at the first remainder of degree 4 or less.
            while (divisor.degree() >= twoS / 2) {
                if (divisor.isZero()) {
                    throw new DecodeException("r_{i-1} was zero");
                }
                // The divisor stays fixed during one long division, so the inverse of its leading
                // coefficient is computed once and reused for every quotient term.
                int leadingInverse = field.inverse(divisor.coefficient(divisor.degree()));
                Polynomial quotient = zero;
                Polynomial subtrahend;
                // Each pass cancels the dividend's leading term by subtracting scale times
                // x^degreeDiff times the divisor. Subtraction is XOR in this field, which is why
                // addOrSubtract serves both.
                for (; dividend.degree() >= divisor.degree() && !dividend.isZero(); dividend = dividend.addOrSubtract(subtrahend)) {
                    int degreeDiff = dividend.degree() - divisor.degree();
                    int scale = field.multiply(dividend.coefficient(dividend.degree()), leadingInverse);
                    if (degreeDiff < 0) {
                        throw new IllegalArgumentException();
                    }
                    Polynomial term;
                    if (scale == 0) {
                        term = zero;
                    } else {
                        int[] termCoefficients = new int[degreeDiff + 1];
                        termCoefficients[0] = scale;
                        term = new Polynomial(field, termCoefficients);
                    }
                    quotient = quotient.addOrSubtract(term);
                    int[] divisorCoefficients = (int[]) divisor.coefficients;
                    GaloisField divisorField = (GaloisField) divisor.field;
                    if (degreeDiff < 0) {
                        throw new IllegalArgumentException();
                    }
                    if (scale == 0) {
                        subtrahend = divisorField.zero;
                    } else {
                        int divisorLength = divisorCoefficients.length;
                        // Placing the scaled coefficients at the front of an array longer by
                        // degreeDiff, with zeros after them, multiplies the divisor by
                        // x^degreeDiff.
                        int[] shifted = new int[degreeDiff + divisorLength];
                        for (int k = 0; k < divisorLength; k++) {
                            shifted[k] = divisorField.multiply(divisorCoefficients[k], scale);
                        }
                        subtrahend = new Polynomial(divisorField, shifted);
                    }
                }
                GaloisField quotientField = (GaloisField) quotient.field;
                if (!quotientField.equals((GaloisField) currentT.field)) {
                    throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                }
                Polynomial product;
                // Schoolbook product of quotient and t, accumulating with XOR, so nextT = q *
                // t(i-1) + t(i-2), the usual extended-Euclid update.
                if (!quotient.isZero() && !currentT.isZero()) {
                    int[] quotientCoefficients = (int[]) quotient.coefficients;
                    int quotientLength = quotientCoefficients.length;
                    int[] tCoefficients = (int[]) currentT.coefficients;
                    int tLength = tCoefficients.length;
                    int[] productCoefficients = new int[(quotientLength + tLength) - 1];
                    for (int k = 0; k < quotientLength; k++) {
                        int coefficient = quotientCoefficients[k];
                        for (int m = 0; m < tLength; m++) {
                            productCoefficients[k + m] ^= quotientField.multiply(coefficient, tCoefficients[m]);
                        }
                    }
                    product = new Polynomial(quotientField, productCoefficients);
                } else {
                    product = quotientField.zero;
                }
                Polynomial nextT = product.addOrSubtract(previousT);
                // Each outer step must leave the remainder below the divisor's degree. Otherwise the
                // state is treated as an internal failure rather than a decode error.
                if (dividend.degree() >= divisor.degree()) {
                    throw new IllegalStateException("Division algorithm failed to reduce polynomial?");
                }
                // Rotates the pair: the old divisor becomes the dividend and the new remainder
                // becomes the divisor, while the t values shift one step.
                Polynomial remainder = dividend;
                dividend = divisor;
                divisor = remainder;
                previousT = currentT;
                currentT = nextT;
            }
            // The final t is the error locator up to a constant factor. Dividing it and the
            // remainder by t(0) gives sigma with sigma(0) = 1, and the matching evaluator omega.
            int sigmaTildeAtZero = currentT.coefficient(0);
            if (sigmaTildeAtZero == 0) {
                throw new DecodeException("sigmaTilde(0) was zero");
            }
            Polynomial[] sigmaOmega = new Polynomial[2];
            int inverse = field.inverse(sigmaTildeAtZero);
            sigmaOmega[0] = currentT.multiply(inverse);
            sigmaOmega[1] = divisor.multiply(inverse);
            Polynomial sigma = sigmaOmega[0];
            Polynomial omega = sigmaOmega[1];
            int errorCount = sigma.degree();
            int[] errorLocations;
            // After normalization, a degree-1 locator is c*x + 1, whose root is inverse(c). Its
            // error location is therefore c itself, so no search is needed.
            if (errorCount == 1) {
                errorLocations = new int[]{sigma.coefficient(1)};
            } else {
                errorLocations = new int[errorCount];
                int found = 0;
                // Every non-zero field element is tried, and each i with sigma.evaluateAt(i) == 0
                // contributes inverse(i). Finding fewer than errorCount of them fails decoding.
                for (int i = 1; i < field.size && found < errorCount; i++) {
                    if (sigma.evaluateAt(i) == 0) {
                        errorLocations[found] = field.inverse(i);
                        found++;
                    }
                }
                if (found != errorCount) {
                    throw new DecodeException("Error locator degree does not match number of roots");
                }
            }
            int locationCount = errorLocations.length;
            int[] errorMagnitudes = new int[locationCount];
            // Forney's formula: each magnitude is omega(X_i^-1) divided by the product over j != i
            // of (1 + X_j * X_i^-1).
            for (int i = 0; i < locationCount; i++) {
                int locationInverse = field.inverse(errorLocations[i]);
                int denominator = 1;
                for (int j = 0; j < locationCount; j++) {
                    if (i != j) {
                        int term = field.multiply(errorLocations[j], locationInverse);
                        // Flipping the lowest bit of term is term XOR 1, which is 1 + term in this
                        // field.
                        denominator = field.multiply(denominator, (term & 1) == 0 ? term | 1 : term & ~1);
                    }
                }
                int magnitude = errorMagnitudes[i] = field.multiply(omega.evaluateAt(locationInverse), field.inverse(denominator));
                // For a nonzero generatorBase the magnitude carries an extra factor of X_i^-1.
                if (field.generatorBase != 0) {
                    errorMagnitudes[i] = field.multiply(magnitude, locationInverse);
                }
            }
            for (int i = 0; i < errorLocations.length; i++) {
                int lastIndex = received.length - 1;
                int location = errorLocations[i];
                if (location == 0) {
                    throw new IllegalArgumentException();
                }
                // An error location alpha^k maps to the index k places from the end. For a
                // 10-element word and location alpha^3, position 9 - 3 = 6 is XORed with its
                // magnitude. Positions are applied one by one, so a Bad error location found later
                // leaves earlier corrections already written.
                int position = lastIndex - field.logTable[location];
                if (position < 0) {
                    throw new DecodeException("Bad error location");
                }
                received[position] ^= errorMagnitudes[i];
            }
        }
    }

    public ProofResult getStatus() {
        // The holder is the alias checked by the String constructor. A missing alias is not an
        // error: it reports state 1 with level 4.
        String alias = (String) this.holder;
        try {
            KeyStore keyStore = loadKeyStore();
            if (!keyStore.containsAlias(alias)) {
                return new ProofResult(1, 4, 1);
            }
            KeyStore.Entry entry = keyStore.getEntry(alias, null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                return ProofResult.failure(2);
            }
            return evaluateKeyEntry((KeyStore.PrivateKeyEntry) entry);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            // Any failure maps to 5 when a KeyPermanentlyInvalidatedException appears anywhere in
            // the cause chain, and to 6 otherwise. RuntimeExceptions such as ClassCastException
            // from the holder cast are included.
            int code = 5;
            Throwable cause = e;
            while (true) {
                if (cause == null) {
                    code = 6;
                    break;
                } else if (cause instanceof KeyPermanentlyInvalidatedException) {
                    break;
                } else {
                    cause = cause.getCause();
                }
            }
            return ProofResult.failure(code);
        }
    }

    public void notifyPreviewFailed() {
        // Holds the session lock, so the running check and the message send cannot interleave with
        // another thread that changes the session under the same lock. Nothing is sent once the
        // session has stopped.
        synchronized (((CameraSession) this.holder).lock) {
            CameraSession session = (CameraSession) this.holder;
            if (session.running) {
                session.handler.obtainMessage(R.id.zxing_preview_failed).sendToTarget();
            }
        }
    }

    public synchronized boolean isDeletionPending() {
        // With NOFOLLOW_LINKS, a symbolic link at the marker path counts as present even if its
        // target is gone.
        return Files.exists(((File) this.holder).toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    public ProofResult createProofKey() {
        String alias = (String) this.holder;
        try {
            KeyStore keyStore = loadKeyStore();
            // An existing alias is never regenerated. A key that fails evaluation is returned as
            // that failure rather than replaced.
            if (keyStore.containsAlias(alias)) {
                ProofResult status = getStatus();
                if (status.state == 2) {
                    return new ProofResult(status.state, status.securityLevel, status.version);
                }
                return status;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            // Purpose 12 is KeyProperties.PURPOSE_SIGN (4) combined with PURPOSE_VERIFY (8). The
            // key is secp256r1 with SHA-256 as its only digest, which is the SHA256withECDSA
            // signing that evaluateKeyEntry and signProofRequest perform.
            generator.initialize(new KeyGenParameterSpec.Builder(alias, 12).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256").build());
            generator.generateKeyPair();
            // The new key is evaluated through getStatus, so a generated key is reported as ready
            // only after the same self-check applied to existing ones.
            ProofResult created = getStatus();
            if (created.state == 2) {
                return new ProofResult(created.state, created.securityLevel, created.version);
            }
            return created;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            int code = 5;
            Throwable cause = e;
            while (true) {
                if (cause == null) {
                    code = 6;
                    break;
                } else if (cause instanceof KeyPermanentlyInvalidatedException) {
                    break;
                } else {
                    cause = cause.getCause();
                }
            }
            return ProofResult.failure(code);
        }
    }

    public ByteSecrets getDeviceIdentity() {
        String alias = (String) this.holder;
        try {
            KeyStore.Entry entry = loadKeyStore().getEntry(alias, null);
            // Only a key whose evaluation reports state 2 is used. Other entry types, or a failed
            // check, throw here.
            if (!(entry instanceof KeyStore.PrivateKeyEntry) || evaluateKeyEntry((KeyStore.PrivateKeyEntry) entry).state != 2) {
                throw new IllegalStateException("device proof key is not ready");
            }
            byte[] encoded = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey().getEncoded();
            byte[] keyDigest = OAuthValidator.sha256OfP256Key(encoded);
            Certificate certificate = loadKeyStore().getCertificate(alias);
            // A second load must return a certificate whose public key matches, compared with
            // MessageDigest.isEqual. A mismatch wipes both arrays and throws.
            if (certificate != null && MessageDigest.isEqual(encoded, certificate.getPublicKey().getEncoded())) {
                return new ByteSecrets(encoded, keyDigest);
            }
            Arrays.fill(encoded, (byte) 0);
            Arrays.fill(keyDigest, (byte) 0);
            throw new IllegalStateException("device proof key changed during readback");
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            // The exceptions thrown above are RuntimeExceptions, so they are caught here too.
            // Callers always see this outer message, with the specific reason as its cause.
            throw new IllegalStateException("device proof public identity unavailable", e);
        }
    }

    public synchronized void checkNoDeletionPending() {
        // Synchronized on the same monitor as isDeletionPending. Java monitors are reentrant, so
        // the nested call does not block.
        if (!isDeletionPending()) {
            return;
        }
        throw new IllegalStateException("Account credential deletion is pending");
    }

    public SignResult signProofRequest(byte[] challenge, byte[] requestDigest) {
        String alias = (String) this.holder;
        // Both inputs must be exactly 32 bytes; null or any other length returns code 2 before the
        // keystore is touched.
        if (challenge != null && challenge.length == 32 && requestDigest != null && requestDigest.length == 32) {
            KeyStore.PrivateKeyEntry privateKeyEntry;
            try {
                KeyStore keyStore = loadKeyStore();
                // A missing alias, a non-private-key entry, a key that fails evaluation, or any
                // exception while loading all return code 3.
                if (!keyStore.containsAlias(alias)) {
                    return SignResult.failure(3);
                }
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    return SignResult.failure(3);
                }
                privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                if (evaluateKeyEntry(privateKeyEntry).state != 2) {
                    return SignResult.failure(3);
                }
            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                return SignResult.failure(3);
            }
            byte[] encoded = privateKeyEntry.getCertificate().getPublicKey().getEncoded();
            byte[] message;
            try {
                byte[] keyDigest = OAuthValidator.sha256OfP256Key(encoded);
                byte[] challengeCopy = Arrays.copyOf(challenge, challenge.length);
                byte[] requestCopy = Arrays.copyOf(requestDigest, requestDigest.length);
                byte[] keyDigestCopy = Arrays.copyOf(keyDigest, keyDigest.length);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(104);
                byte[] magic = ProofWriter.proofMagic;
                byteArrayOutputStream.write(magic, 0, magic.length);
                ProofWriter.writeSha256(byteArrayOutputStream, challengeCopy);
                ProofWriter.writeSha256(byteArrayOutputStream, requestCopy);
                ProofWriter.writeSha256(byteArrayOutputStream, keyDigestCopy);
                message = byteArrayOutputStream.toByteArray();
                // The canonical message must be exactly 104 bytes, and the stream is sized for
                // that. Any other length, or a RuntimeException from the writers or the digest,
                // returns code 4 after the public key bytes are wiped.
                if (message.length != 104) {
                    throw new IllegalArgumentException("unexpected canonical length");
                }
                Arrays.fill(keyDigest, (byte) 0);
            } catch (RuntimeException e) {
                Arrays.fill(encoded, (byte) 0);
                return SignResult.failure(4);
            }
            byte[] signature = null;
            byte[] rawSignature;
            try {
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(privateKeyEntry.getPrivateKey());
                signer.update(message);
                signature = signer.sign();
                // Signature.sign produces an encoded ECDSA signature, which is converted to raw
                // form here. A GeneralSecurityException returns 5 and an IllegalArgumentException
                // returns 6. The encoded form is wiped in finally on every path.
                rawSignature = ProofSignatures.toRawSignature(signature);
            } catch (GeneralSecurityException e) {
                Arrays.fill(encoded, (byte) 0);
                Arrays.fill(message, (byte) 0);
                return SignResult.failure(5);
            } catch (IllegalArgumentException e) {
                Arrays.fill(encoded, (byte) 0);
                Arrays.fill(message, (byte) 0);
                return SignResult.failure(6);
            } finally {
                if (signature != null) {
                    Arrays.fill(signature, (byte) 0);
                }
            }
            try {
                // The raw signature is checked against the exported public key. The certificate is
                // then read again, and a changed key returns 8, while any exception during these
                // checks returns 7. Each failure wipes all three arrays first.
                ProofSignatures.verify(encoded, message, rawSignature);
                Certificate certificate = loadKeyStore().getCertificate(alias);
                if (certificate == null || !MessageDigest.isEqual(encoded, certificate.getPublicKey().getEncoded())) {
                    Arrays.fill(encoded, (byte) 0);
                    Arrays.fill(message, (byte) 0);
                    Arrays.fill(rawSignature, (byte) 0);
                    return SignResult.failure(8);
                }
            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                Arrays.fill(encoded, (byte) 0);
                Arrays.fill(message, (byte) 0);
                Arrays.fill(rawSignature, (byte) 0);
                return SignResult.failure(7);
            }
            // On success the public key, the signed message and the raw signature are returned
            // unwiped inside ByteSecrets with code 1, and clearing them is left to the caller.
            return new SignResult(new ByteSecrets(encoded, message, rawSignature), 1);
        }
        return SignResult.failure(2);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked at runtime, so the original throwable is thrown
        // as is. At the call site T is inferred as RuntimeException, so no throws clause is
        // needed. The declared return type only allows callers to write throw sneakyThrow(...);
        // the method never returns.
        throw (T) thrown;
    }
}
