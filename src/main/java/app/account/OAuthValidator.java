/*
 * Validates inputs for the account flow. isValidOAuthUrl accepts only a tightly shaped
 * authorization URL for one of two providers. sha256OfP256Key hashes a public key only after
 * proving it is a canonical P-256 SubjectPublicKeyInfo. checkStrictJson requires StrictJsonParser
 * to consume one whole value. The URL check returns false on any deviation or exception, while the
 * other two throw.
 */
package app.account;

import app.json.StrictJsonParser;

import java.net.URI;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public abstract class OAuthValidator {
    public static final byte[] p256SpkiPrefix = new byte[] {
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, (byte) 0x86, 0x48,
        (byte) 0xce, 0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, (byte) 0x86,
        0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00, 0x04
    };

    public static boolean isValidOAuthUrl(String value) {
        // Null and strings over 8192 characters are rejected before any parsing.
        if (value == null || value.length() > 8192) {
            return false;
        }
        try {
            URI uri = new URI(value);
            boolean google =
                "accounts.google.com".equals(uri.getHost()) &&
                    "/o/oauth2/v2/auth".equals(uri.getRawPath());
            boolean apple =
                "appleid.apple.com".equals(uri.getHost()) &&
                    "/auth/authorize".equals(uri.getRawPath());
            // Rejects other hosts or paths, non-https schemes, user info, any explicit port (even
            // 443), any fragment, and a missing query.
            if ((!google && !apple) ||
                !"https".equals(uri.getScheme()) ||
                uri.getRawUserInfo() != null ||
                uri.getPort() != -1 ||
                uri.getRawFragment() != null ||
                uri.getRawQuery() == null) {
                return false;
            }
            Map<String,String> parameters = new HashMap<>();
            // The split limit of -1 keeps empty pieces, so a trailing ampersand yields an empty
            // parameter with no separator and fails, as does a piece starting with an equals sign;
            // decoding happens after splitting, so an encoded ampersand stays inside its value.
            for (String parameter : uri.getRawQuery().split("&", -1)) {
                int separator = parameter.indexOf('=');
                if (separator <= 0) {
                    return false;
                }
                String name = URLDecoder.decode(parameter.substring(0, separator), "UTF-8");
                String content = URLDecoder.decode(parameter.substring(separator + 1), "UTF-8");
                // A repeated parameter name fails, even with the same value.
                if (parameters.put(name, content) != null) {
                    return false;
                }
            }
            Set<String> expected = new HashSet<>(Arrays.asList(
                "client_id",
                "response_type",
                "state",
                "nonce",
                "redirect_uri",
                "scope"
            ));
            expected.addAll(google
                ? Arrays.asList("code_challenge", "code_challenge_method")
                : Arrays.asList("response_mode"));
            // The key set must match exactly: eight names for Google, seven for Apple. state and
            // nonce must be 43 URL-safe base64 characters, and client_id must be 1 to 512
            // printable ASCII characters without spaces.
            if (!parameters.keySet().equals(expected) ||
                !"code".equals(parameters.get("response_type")) ||
                !parameters.get("client_id").matches("[!-~]{1,512}") ||
                !parameters.get("state").matches("[A-Za-z0-9_-]{43}") ||
                !parameters.get("nonce").matches("[A-Za-z0-9_-]{43}")) {
                return false;
            }
            // The redirect must equal this string exactly, with the final segment chosen by
            // provider.
            String redirect = "https://app.example/api/account/v1/oauth/callback/" +
                (google ? "google-web" : "apple-web");
            if (!redirect.equals(parameters.get("redirect_uri"))) {
                return false;
            }
            if (google) {
                // URLDecoder turns a plus sign into a space, so scope=openid+email decodes to the
                // required value, as does %20.
                return "openid email".equals(parameters.get("scope")) &&
                    "S256".equals(parameters.get("code_challenge_method")) &&
                    parameters.get("code_challenge").matches("[A-Za-z0-9_-]{43}");
            }
            return "email".equals(parameters.get("scope")) &&
                "form_post".equals(parameters.get("response_mode"));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static byte[] sha256OfP256Key(byte[] subjectPublicKeyInfo) {
        // Anything other than exactly 91 bytes is rejected before parsing.
        if (subjectPublicKeyInfo == null || subjectPublicKeyInfo.length != 91) {
            throw new IllegalArgumentException("invalid public key length");
        }
        boolean compliant = true;
        // Every prefix byte is compared, with no early exit, and mismatches are accumulated into
        // compliant.
        for (int index = 0; index < p256SpkiPrefix.length; index++) {
            compliant &= subjectPublicKeyInfo[index] == p256SpkiPrefix[index];
        }
        if (!compliant) {
            throw new IllegalArgumentException("invalid P-256 SubjectPublicKeyInfo");
        }
        try {
            Key key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfo));
            // Re-encoding the parsed key must reproduce the input byte for byte on a 256-bit
            // field, so alternative encodings that parse to the same key are refused.
            if (!(key instanceof ECPublicKey) ||
                ((ECPublicKey)key).getParams().getCurve().getField().getFieldSize() != 256 ||
                !Arrays.equals(key.getEncoded(), subjectPublicKeyInfo)) {
                throw new IllegalArgumentException("non-canonical P-256 SubjectPublicKeyInfo");
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(subjectPublicKeyInfo);
            if (digest.length != 32) {
                throw new IllegalStateException("unexpected binding length");
            }
            return digest;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("required crypto unavailable", exception);
        } catch (GeneralSecurityException exception) {
            throw new IllegalArgumentException("invalid P-256 SubjectPublicKeyInfo", exception);
        }
    }

    public static void checkStrictJson(String value) throws JSONException {
        StrictJsonParser parser = new StrictJsonParser(value);
        parser.skipWhitespace();
        parser.parseValue(0);
        // Trailing whitespace is allowed, but any other content after the single value, as in "1
        // 2", fails the end check.
        parser.skipWhitespace();
        // Fails with strictJsonException when parser.isAtEnd() is false after the parse steps.
        if (!parser.isAtEnd()) {
            throw strictJsonException();
        }
    }

    public static JSONException strictJsonException() {
        return new JSONException("target catalog must use strict JSON syntax");
    }

    /**
     * Only ASCII 0 to 9 count, unlike Character.isDigit, which also accepts other Unicode digits.
     */
    public static boolean isAsciiDigit(char value) {
        return value >= '0' && value <= '9';
    }
}
