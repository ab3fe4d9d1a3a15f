/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a failure listener. */
package b2;

public interface d_2 {
    void a(Exception failure);
}
