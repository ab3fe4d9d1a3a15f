package app.keys;

/** Marker for a certificate lookup service; the app reads it only through CertificateRegistry. */
public interface CertificateLookup {
}
