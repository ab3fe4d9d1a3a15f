// Stand-in for the Play services OAuth Scope; only what this app calls.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import n1.b_2;

public final class Scope implements Parcelable {
    public static final Parcelable.Creator CREATOR = new f1.r_2(2);

    public final int version;
    public final String uri;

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
        int start = b_2.beginObject(parcel);
        b_2.writeInt(parcel, 1, version);
        b_2.writeString(parcel, 2, uri);
        b_2.end(parcel, start);
    }
}
