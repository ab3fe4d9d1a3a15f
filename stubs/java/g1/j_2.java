/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the description of one API call: required features a, whether it may auto-resolve b, its
 * method key c and the call itself d. */
package g1;

public final class j_2 {
    public e1.c_2[] a;
    public boolean b;
    public int c;
    public Object d;

    public static j_2 b() {
        return new j_2();
    }

    public j_2 a() {
        if (d == null) {
            throw new IllegalArgumentException("execute parameter required");
        }
        return this;
    }
}
