/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the options of the result reader (none are set). */
package stubs.signin;

public final class CredentialRequestOptions {
}
