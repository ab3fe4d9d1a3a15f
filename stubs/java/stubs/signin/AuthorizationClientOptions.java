/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the client options (none are set). */
package stubs.signin;

public final class AuthorizationClientOptions {
}
