// Stand-in for the Play services Status; only what this app calls.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import n1.b_2;

public final class Status implements Parcelable {
    public static final Parcelable.Creator CREATOR = new f1.r_2(3);

    public final int statusCode;
    public final String statusMessage;
    public final PendingIntent pendingIntent;
    public final e1.a_2 connectionResult;

    public Status(int statusCode, String statusMessage, PendingIntent pendingIntent, e1.a_2 connectionResult) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.pendingIntent = pendingIntent;
        this.connectionResult = connectionResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Field 1 code, 2 message, 3 pending intent, 4 connection result; nulls are left out. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = b_2.beginObject(parcel);
        b_2.writeInt(parcel, 1, statusCode);
        b_2.writeString(parcel, 2, statusMessage);
        b_2.writeParcelable(parcel, 3, pendingIntent, flags);
        b_2.writeParcelable(parcel, 4, connectionResult, flags);
        b_2.end(parcel, start);
    }
}
