// Stand-in for the Play services OAuth Scope; only what this app calls.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class Scope implements Parcelable {
    public static final Parcelable.Creator CREATOR = new app.parcel.SafeParcelCreator(2);

    public final int version;
    public final String uri;

    /**
     * Play services' public constructor takes only the URI; this one needs the version as well.
     */
    public Scope(int version, String uri) {
        if (uri == null || uri.isEmpty()) {
            throw new IllegalArgumentException("scopeUri must not be null or empty");
        }
        this.version = version;
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && uri.equals(((Scope) other).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Field 1 version, field 2 uri. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObject(parcel);
        SafeParcelWriter.writeInt(parcel, 1, version);
        SafeParcelWriter.writeString(parcel, 2, uri);
        SafeParcelWriter.end(parcel, start);
    }
}
