/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the names of the optional authorization parameters, by ordinal from 1. */
package stubs.signin;

public final class AuthorizationParameter {
    static final String[] NAMES = {"access_type", "include_granted_scopes", "login_hint", "prompt", "hd",
            "display", "ui_locales", "max_age", "acr_values", "claims", "response_mode"};

    private AuthorizationParameter() {
    }

    public static String name(int ordinal) {
        return NAMES[ordinal - 1];
    }
}
