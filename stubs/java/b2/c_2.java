/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a success listener. */
package b2;

public interface c_2 {
    void c(Object result);
}
