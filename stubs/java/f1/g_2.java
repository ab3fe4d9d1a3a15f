// Stand-in for a Play services safe-parcelable configuration (build name g_2): three ints and a flag.
package f1;

import android.os.Parcel;
import android.os.Parcelable;

import n1.b_2;

public final class g_2 implements Parcelable {
    public static final Parcelable.Creator CREATOR = new r_2(1);

    public final int a;
    public final int b;
    public final int c;
    public final boolean d;

    public g_2(int a, int b, int c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Fields 1, 2, 3 (ints) and 4 (boolean), as r_2(1) reads them. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = b_2.beginObject(parcel);
        b_2.writeInt(parcel, 1, a);
        b_2.writeInt(parcel, 2, b);
        b_2.writeInt(parcel, 3, c);
        b_2.writeBoolean(parcel, 4, d);
        b_2.end(parcel, start);
    }
}
