/*
 * Reads objects in the Google Play services SafeParcelable layout: each mode validates an object
 * header, loops over field headers up to its end offset, dispatches on the field id, skips unknown
 * ids and finally requires the end to be reached exactly. Fields absent from the parcel keep the
 * defaults set before the loop. Mode 0 alone may find no object and return a shared default. The
 * only state is the immutable mode, so one instance can serve any number of parcels.
 */
package app.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * One creator serves four types by `type`: 0 builds SafeParcelConfigWrapper, 1 SafeParcelConfig, 2
 * Scope, and any other value builds Status. createFromParcel and newArray must keep the same
 * mapping.
 */
public final class SafeParcelCreator implements Parcelable.Creator {
    /**
     * The shared mode 0 creator; other modes need their own instance built with that mode.
     */
    public static final SafeParcelCreator WRAPPER_CREATOR = new SafeParcelCreator(0);

    public final int type;

    public SafeParcelCreator(int i) {
        this.type = i;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // The mode fixed at construction picks the object type for every call.
        switch (this.type) {
            case 0:
                // Saved so the magic read can be undone when it does not match.
                int position = parcel.dataPosition();
                // Without the object header the parcel holds no value and the default instance is used.
                if (parcel.readInt() == SafeParcelConfigWrapper.MAGIC) {
                    int readHeader = SafeParcelReader.validateObjectHeader(parcel);
                    // Until read, the inner config stays null and the flag false.
                    SafeParcelConfig inner = null;
                    boolean z = false;
                    // Fields are read up to the end offset returned by validateObjectHeader. The
                    // char cast keeps the low 16 bits of each field header, which are compared as
                    // the field id. Any other id is skipped with skipUnknownField, so unexpected
                    // fields do not break parsing.
                    while (parcel.dataPosition() < readHeader) {
                        int readInt = parcel.readInt();
                        // For example readInt 0x00040002 becomes c == 2, so a boolean is read; the
                        // upper half is left to SafeParcelReader.
                        char c = (char) readInt;
                        if (c == 1) {
                            // Field 1 is a nested object, read through SafeParcelConfig.CREATOR
                            // within this field.
                            inner = (SafeParcelConfig) SafeParcelReader.createParcelable(parcel, readInt, SafeParcelConfig.CREATOR);
                        } else if (c != 2) {
                            SafeParcelReader.skipUnknownField(parcel, readInt);
                        } else {
                            z = SafeParcelReader.readBoolean(parcel, readInt);
                        }
                    }
                    // Throws if the loop stopped anywhere but the end offset, so an overrunning
                    // field is not accepted.
                    SafeParcelReader.ensureAtEnd(parcel, readHeader);
                    return new SafeParcelConfigWrapper(inner, z);
                }
                // Rewinds over the four bytes of the int just read, so the parcel is left where it
                // was before DEFAULT is returned.
                parcel.setDataPosition(position);
                return SafeParcelConfigWrapper.DEFAULT;
            case 1:
                // Mode 1 has no magic prefix; the object header comes first.
                int readHeader2 = SafeParcelReader.validateObjectHeader(parcel);
                int i = 0;
                int i2 = 0;
                int i3 = 0;
                // A field missing from the parcel keeps its default here: the ints stay 0 and z2
                // stays true.
                boolean z2 = true;
                // Field 1 fills i, 2 fills i2, 3 fills i3 and 4 fills z2; the nested tests only
                // invert that order.
                while (parcel.dataPosition() < readHeader2) {
                    int readInt2 = parcel.readInt();
                    char c2 = (char) readInt2;
                    if (c2 != 1) {
                        if (c2 != 2) {
                            if (c2 != 3) {
                                if (c2 != 4) {
                                    SafeParcelReader.skipUnknownField(parcel, readInt2);
                                } else {
                                    z2 = SafeParcelReader.readBoolean(parcel, readInt2);
                                }
                            } else {
                                i3 = SafeParcelReader.readInt(parcel, readInt2);
                            }
                        } else {
                            i2 = SafeParcelReader.readInt(parcel, readInt2);
                        }
                    } else {
                        i = SafeParcelReader.readInt(parcel, readInt2);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, readHeader2);
                // Constructor arguments follow field ids 1 to 4.
                return new SafeParcelConfig(i, i2, i3, z2);
            case 2:
                int readHeader3 = SafeParcelReader.validateObjectHeader(parcel);
                String str = null;
                int i4 = 0;
                // Field 1 is read as an int and field 2 as a string; unset they stay 0 and null.
                while (parcel.dataPosition() < readHeader3) {
                    int readInt3 = parcel.readInt();
                    char c3 = (char) readInt3;
                    if (c3 == 1) {
                        i4 = SafeParcelReader.readInt(parcel, readInt3);
                    } else if (c3 != 2) {
                        SafeParcelReader.skipUnknownField(parcel, readInt3);
                    } else {
                        str = SafeParcelReader.createString(parcel, readInt3);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, readHeader3);
                return new Scope(i4, str);
            // Any mode other than 0 to 2 falls through to Status, matching the default in
            // newArray.
            default:
                // Field 1 is an int, 2 a string, 3 a PendingIntent and 4 a ConnectionResult, the
                // last two read through their own creators.
                int readHeader4 = SafeParcelReader.validateObjectHeader(parcel);
                String str2 = null;
                PendingIntent pendingIntent = null;
                ConnectionResult connectionResult = null;
                int i5 = 0;
                while (parcel.dataPosition() < readHeader4) {
                    int readInt4 = parcel.readInt();
                    char c4 = (char) readInt4;
                    if (c4 == 1) {
                        i5 = SafeParcelReader.readInt(parcel, readInt4);
                    } else if (c4 == 2) {
                        str2 = SafeParcelReader.createString(parcel, readInt4);
                    } else if (c4 == 3) {
                        pendingIntent = (PendingIntent) SafeParcelReader.createParcelable(parcel, readInt4, PendingIntent.CREATOR);
                    } else if (c4 != 4) {
                        SafeParcelReader.skipUnknownField(parcel, readInt4);
                    } else {
                        connectionResult = (ConnectionResult) SafeParcelReader.createParcelable(parcel, readInt4, ConnectionResult.CREATOR);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, readHeader4);
                return new Status(i5, str2, pendingIntent, connectionResult);
        }
    }

    /**
     * The array element type must match the type createFromParcel returns for the same mode.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // Any mode outside 0 to 2, negatives included, yields Status arrays.
        switch (this.type) {
            case 0:
                return new SafeParcelConfigWrapper[i];
            case 1:
                return new SafeParcelConfig[i];
            case 2:
                return new Scope[i];
            default:
                return new Status[i];
        }
    }
}
