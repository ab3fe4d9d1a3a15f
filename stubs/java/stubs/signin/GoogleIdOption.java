/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the Google ID token option, and the keys of the credential it yields (a Bundle). */
package stubs.signin;

public final class GoogleIdOption {
    public static final String KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    public static final String KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    public final String serverClientId;

    public GoogleIdOption(String serverClientId) {
        this.serverClientId = serverClientId;
    }
}
