/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a success listener. */
package stubs.signin;

public interface SuccessListener {
    void onSuccess(Object result);
}
