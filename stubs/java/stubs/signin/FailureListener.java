/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a failure listener. */
package stubs.signin;

public interface FailureListener {
    void onFailure(Exception failure);
}
