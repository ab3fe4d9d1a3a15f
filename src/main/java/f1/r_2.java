package f1;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

/**
 * One creator serves four parcelable types chosen by `a`: 0 builds f_2, 1 builds g_2, 2 builds
 * Scope, and any other value builds Status. createFromParcel and newArray must keep the same
 * mapping.
 */
public final class r_2 implements Parcelable.Creator {
    public static final r_2 b = new r_2(0);

    public final int a;

    public r_2(int i) {
        this.a = i;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.a) {
            case 0:
                int position = parcel.dataPosition();
                // Without the object header the parcel holds no value and the default instance is used.
                if (parcel.readInt() == -204102970) {
                    int readHeader = n1.a_2.W(parcel);
                    g_2 inner = null;
                    boolean z = false;
                    // Fields are read up to the end offset returned by W. The char cast keeps the
                    // low 16 bits of each field header, which are compared as the field id. Any
                    // other id is skipped with S, so unexpected fields do not break parsing.
                    while (parcel.dataPosition() < readHeader) {
                        int readInt = parcel.readInt();
                        char c = (char) readInt;
                        if (c == 1) {
                            inner = (g_2) n1.a_2.q(parcel, readInt, g_2.CREATOR);
                        } else if (c != 2) {
                            n1.a_2.S(parcel, readInt);
                        } else {
                            z = n1.a_2.L(parcel, readInt);
                        }
                    }
                    n1.a_2.z(parcel, readHeader);
                    return new f_2(inner, z);
                }
                parcel.setDataPosition(position);
                return f_2.e;
            case 1:
                int readHeader2 = n1.a_2.W(parcel);
                int i = 0;
                int i2 = 0;
                int i3 = 0;
                // A field missing from the parcel keeps its default here: the ints stay 0 and z2
                // stays true.
                boolean z2 = true;
                while (parcel.dataPosition() < readHeader2) {
                    int readInt2 = parcel.readInt();
                    char c2 = (char) readInt2;
                    if (c2 != 1) {
                        if (c2 != 2) {
                            if (c2 != 3) {
                                if (c2 != 4) {
                                    n1.a_2.S(parcel, readInt2);
                                } else {
                                    z2 = n1.a_2.L(parcel, readInt2);
                                }
                            } else {
                                i3 = n1.a_2.M(parcel, readInt2);
                            }
                        } else {
                            i2 = n1.a_2.M(parcel, readInt2);
                        }
                    } else {
                        i = n1.a_2.M(parcel, readInt2);
                    }
                }
                n1.a_2.z(parcel, readHeader2);
                return new g_2(i, i2, i3, z2);
            case 2:
                int readHeader3 = n1.a_2.W(parcel);
                String str = null;
                int i4 = 0;
                while (parcel.dataPosition() < readHeader3) {
                    int readInt3 = parcel.readInt();
                    char c3 = (char) readInt3;
                    if (c3 == 1) {
                        i4 = n1.a_2.M(parcel, readInt3);
                    } else if (c3 != 2) {
                        n1.a_2.S(parcel, readInt3);
                    } else {
                        str = n1.a_2.r(parcel, readInt3);
                    }
                }
                n1.a_2.z(parcel, readHeader3);
                return new Scope(i4, str);
            // Any mode other than 0 to 2 falls through to Status, matching the default in
            // newArray.
            default:
                int readHeader4 = n1.a_2.W(parcel);
                String str2 = null;
                PendingIntent pendingIntent = null;
                e1.a_2 connectionResult = null;
                int i5 = 0;
                while (parcel.dataPosition() < readHeader4) {
                    int readInt4 = parcel.readInt();
                    char c4 = (char) readInt4;
                    if (c4 == 1) {
                        i5 = n1.a_2.M(parcel, readInt4);
                    } else if (c4 == 2) {
                        str2 = n1.a_2.r(parcel, readInt4);
                    } else if (c4 == 3) {
                        pendingIntent = (PendingIntent) n1.a_2.q(parcel, readInt4, PendingIntent.CREATOR);
                    } else if (c4 != 4) {
                        n1.a_2.S(parcel, readInt4);
                    } else {
                        connectionResult = (e1.a_2) n1.a_2.q(parcel, readInt4, e1.a_2.CREATOR);
                    }
                }
                n1.a_2.z(parcel, readHeader4);
                return new Status(i5, str2, pendingIntent, connectionResult);
        }
    }

    /**
     * The array element type must match the type createFromParcel returns for the same mode.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        switch (this.a) {
            case 0:
                return new f_2[i];
            case 1:
                return new g_2[i];
            case 2:
                return new Scope[i];
            default:
                return new Status[i];
        }
    }
}
