/*
 * Defines no result codes and no order between the two callbacks.
 */
package app.profile;

/** Receives the profile installer's diagnostics and result codes. */
public interface InstallDiagnostics {
    void onCompressedProfile();

    void onResultReceived(int code, Object data);
}
