/*
 * Parcels as a single string: writeToParcel writes value and CREATOR reads it back in the same
 * order, so both must change together.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

/** A request sent to a remote service: one string payload. */
public class RequestData implements Parcelable {
    public static final Parcelable.Creator<RequestData> CREATOR = new Parcelable.Creator<RequestData>() {
        @Override
        public RequestData createFromParcel(Parcel parcel) {
            return new RequestData(parcel.readString());
        }

        @Override
        public RequestData[] newArray(int size) {
            return new RequestData[size];
        }
    };

    public final String value;

    public RequestData(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeString accepts null, so a null value round-trips as null.
        parcel.writeString(value);
    }
}
