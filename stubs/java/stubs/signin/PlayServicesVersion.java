/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the minimum Play services version the app asks for. */
package stubs.signin;

public final class PlayServicesVersion {
    public static final int MINIMUM = 12451000;

    private PlayServicesVersion() {
    }
}
