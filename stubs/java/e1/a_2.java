// Stand-in for the Play services ConnectionResult (build name a_2): a status code in a safe parcel.
package e1;

import android.os.Parcel;
import android.os.Parcelable;

import n1.b_2;

public final class a_2 implements Parcelable {
    public static final Parcelable.Creator<a_2> CREATOR = new Parcelable.Creator<a_2>() {
        @Override
        public a_2 createFromParcel(Parcel parcel) {
            int end = n1.a_2.W(parcel);
            int statusCode = 0;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                if ((char) header == 1) {
                    statusCode = n1.a_2.M(parcel, header);
                } else {
                    n1.a_2.S(parcel, header);
                }
            }
            n1.a_2.z(parcel, end);
            return new a_2(statusCode);
        }

        @Override
        public a_2[] newArray(int size) {
            return new a_2[size];
        }
    };

    public final int statusCode;

    public a_2(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Field 1 status code. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = b_2.beginObject(parcel);
        b_2.writeInt(parcel, 1, statusCode);
        b_2.end(parcel, start);
    }
}
