// Stand-in for the vendor's trusted signing-certificate sets, which can't be had. PLACEHOLDER: it
// holds one small self-signed EC P-256 certificate generated with openssl for this project
// (CN "Placeholder Certificate (not a vendor key)"); it is NOT the vendor's certificate, and its
// private key was not kept. Tests sign a fake package with placeholderBytes().
package app.keys;

import app.collect.FixedList;

import java.util.Base64;

public final class TrustedCertificates {
    private static final byte[] PLACEHOLDER = Base64.getDecoder().decode(
        "MIIBwTCCAWegAwIBAgIUMpmIax7+nCnsZnp/yCgmfac9N1kwCgYIKoZIzj0EAwIwNTEzMDEGA1UEAwwqUGxhY2Vob2xkZXIg"
        + "Q2VydGlmaWNhdGUgKG5vdCBhIHZlbmRvciBrZXkpMCAXDTI2MTIxNjAzNTg0N1oYDzIxMjYxMTIyMDM1ODQ3WjA1MTMwMQYD"
        + "VQQDDCpQbGFjZWhvbGRlciBDZXJ0aWZpY2F0ZSAobm90IGEgdmVuZG9yIGtleSkwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC"
        + "AATT2usZyDfaBjmBRjAg4Zss+EgptaH4UgxlAR0ucbn7oKgEXH9ztZlcvRqLc9M9m3VWVPeAffPJhDoHZbcZ8P+2o1MwUTAd"
        + "BgNVHQ4EFgQURfBpJYw8b6ebexF47DN78wfqjaQwHwYDVR0jBBgwFoAURfBpJYw8b6ebexF47DN78wfqjaQwDwYDVR0TAQH/"
        + "BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiAwy5fYf3dzKuB7CkE0maH9easryZioEFjxSfzvfjjnrwIhANhZY5yc1PxegRQ/"
        + "u8SZeJehcircl99VgrGfzVwZCTv+");

    /** The trusted certificates for the fallback check (one placeholder). */
    public static final CertificateData[] certificates = {new SignatureCertificate(PLACEHOLDER)};
    /** Certificate bytes trusted for system-flagged Play packages, and for every other package. */
    public static final FixedList allCertificates = new FixedList((Object) placeholderBytes());
    public static final FixedList releaseCertificates = new FixedList((Object) placeholderBytes());

    private TrustedCertificates() {
    }

    /** A copy of the placeholder certificate's DER bytes. */
    public static byte[] placeholderBytes() {
        return PLACEHOLDER.clone();
    }
}
