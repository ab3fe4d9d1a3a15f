// Stand-in for a Play services safe-parcelable wrapper (build name f_2): an optional g_2 and a flag.
package f1;

import android.os.Parcel;
import android.os.Parcelable;

import n1.b_2;

public final class f_2 implements Parcelable {
    /** Written before the object header; r_2(0) falls back to e when it is missing. */
    public static final int MAGIC = -204102970;
    public static final Parcelable.Creator CREATOR = r_2.b;
    public static final f_2 e = new f_2(null, false);

    public final g_2 a;
    public final boolean b;

    public f_2(g_2 inner, boolean flag) {
        this.a = inner;
        this.b = flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** MAGIC, then field 1 (the g_2, left out when null) and field 2 (the flag). */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(MAGIC);
        int start = b_2.beginObject(parcel);
        b_2.writeParcelable(parcel, 1, a, flags);
        b_2.writeBoolean(parcel, 2, b);
        b_2.end(parcel, start);
    }
}
