// Stand-in for a Play services safe-parcelable wrapper: an optional SafeParcelConfig and a flag.
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SafeParcelConfigWrapper implements Parcelable {
    /** Written before the object header; SafeParcelCreator(0) falls back to DEFAULT when it is missing. */
    public static final int MAGIC = -204102970;
    public static final Parcelable.Creator CREATOR = SafeParcelCreator.WRAPPER_CREATOR;
    public static final SafeParcelConfigWrapper DEFAULT = new SafeParcelConfigWrapper(null, false);

    public final SafeParcelConfig config;
    public final boolean flag;

    public SafeParcelConfigWrapper(SafeParcelConfig inner, boolean flag) {
        this.config = inner;
        this.flag = flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** MAGIC, then field 1 (the SafeParcelConfig, left out when null) and field 2 (the flag). */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(MAGIC);
        int start = SafeParcelWriter.beginObject(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, config, flags);
        SafeParcelWriter.writeBoolean(parcel, 2, flag);
        SafeParcelWriter.end(parcel, start);
    }
}
