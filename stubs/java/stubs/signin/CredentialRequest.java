/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a credential request: its options. */
package stubs.signin;

import java.util.List;

public final class CredentialRequest {
    public final List options;

    public CredentialRequest(List options) {
        this.options = options;
    }
}
