/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the ordinals of the optional authorization parameters. */
package stubs.signin;

public final class AuthorizationParameterOrdinals {
    private AuthorizationParameterOrdinals() {
    }

    public static int[] upTo(int count) {
        int[] ordinals = new int[count];
        for (int i = 0; i < count; i++) {
            ordinals[i] = i + 1;
        }
        return ordinals;
    }
}
