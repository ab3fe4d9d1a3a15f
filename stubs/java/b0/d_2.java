/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a credential request failure and its kind. */
package b0;

public final class d_2 extends Exception {
    public final int a;

    public d_2(String message, int kind) {
        super(message);
        this.a = kind;
    }
}
