// Stand-in for a Play services safe-parcelable configuration: three ints and a flag.
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SafeParcelConfig implements Parcelable {
    public static final Parcelable.Creator CREATOR = new SafeParcelCreator(1);

    public final int a;
    public final int b;
    public final int c;
    public final boolean d;

    public SafeParcelConfig(int a, int b, int c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Fields 1, 2, 3 (ints) and 4 (boolean), as SafeParcelCreator(1) reads them. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObject(parcel);
        SafeParcelWriter.writeInt(parcel, 1, a);
        SafeParcelWriter.writeInt(parcel, 2, b);
        SafeParcelWriter.writeInt(parcel, 3, c);
        SafeParcelWriter.writeBoolean(parcel, 4, d);
        SafeParcelWriter.end(parcel, start);
    }
}
