/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a credential request failure and its kind. */
package stubs.signin;

public final class CredentialException extends Exception {
    public final int kind;

    public CredentialException(String message, int kind) {
        super(message);
        this.kind = kind;
    }
}
