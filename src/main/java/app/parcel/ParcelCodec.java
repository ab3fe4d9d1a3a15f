/*
 * One process-wide static int, read and written without synchronization.
 */
package app.parcel;

/** Shared parcel codec state; marker is read before a request is written. */
public final class ParcelCodec {
    public static int marker;

    private ParcelCodec() {
    }
}
