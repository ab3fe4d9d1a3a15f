/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the minimum Play services version the app asks for. */
package e1;

public final class e_2 {
    public static final int a = 12451000;

    private e_2() {
    }
}
