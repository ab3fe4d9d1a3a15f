/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a named API feature and its version. */
package e1;

public final class c_2 {
    public final String a;
    public final long b;

    public c_2(String name, long version) {
        this.a = name;
        this.b = version;
    }
}
