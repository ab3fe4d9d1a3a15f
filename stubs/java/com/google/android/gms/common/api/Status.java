// Stand-in for the Play services Status; only what this app calls.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Unlike the Play services Status, which offers getters such as getStatusCode() and isSuccess(),
 * this stub exposes its values only as public fields and has one four-argument constructor.
 */
public final class Status implements Parcelable {
    public static final Parcelable.Creator CREATOR = new app.parcel.SafeParcelCreator(3);

    public final int statusCode;
    public final String statusMessage;
    public final PendingIntent pendingIntent;
    public final ConnectionResult connectionResult;

    public Status(int statusCode, String statusMessage, PendingIntent pendingIntent, ConnectionResult connectionResult) {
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
        int start = SafeParcelWriter.beginObject(parcel);
        SafeParcelWriter.writeInt(parcel, 1, statusCode);
        SafeParcelWriter.writeString(parcel, 2, statusMessage);
        SafeParcelWriter.writeParcelable(parcel, 3, pendingIntent, flags);
        SafeParcelWriter.writeParcelable(parcel, 4, connectionResult, flags);
        SafeParcelWriter.end(parcel, start);
    }
}
