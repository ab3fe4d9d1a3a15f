/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the authorization feature the request needs. */
package t1;

public final class f_2 {
    public static final e1.c_2 b = new e1.c_2("auth_api_credentials_authorize", 1);

    private f_2() {
    }
}
