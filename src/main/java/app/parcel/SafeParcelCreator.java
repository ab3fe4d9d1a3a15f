package app.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * One creator serves four parcelable types chosen by `type`: 0 builds SafeParcelConfigWrapper, 1
 * builds SafeParcelConfig, 2 builds Scope, and any other value builds Status. createFromParcel and newArray must keep the same
 * mapping.
 */
public final class SafeParcelCreator implements Parcelable.Creator {
    public static final SafeParcelCreator WRAPPER_CREATOR = new SafeParcelCreator(0);

    public final int type;

    public SafeParcelCreator(int type) {
        this.type = type;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.type) {
            case 0:
                int position = parcel.dataPosition();
                // Without the object header the parcel holds no value and the default instance is used.
                if (parcel.readInt() == SafeParcelConfigWrapper.MAGIC) {
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    SafeParcelConfig inner = null;
                    boolean flag = false;
                    // Fields are read up to the end offset returned by validateObjectHeader. The
                    // char cast keeps the low 16 bits of each field header, which are compared as
                    // the field id. Any other id is skipped with skipUnknownField, so unexpected
                    // fields do not break parsing.
                    while (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId == 1) {
                            inner = (SafeParcelConfig) SafeParcelReader.createParcelable(parcel, header, SafeParcelConfig.CREATOR);
                        } else if (fieldId != 2) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            flag = SafeParcelReader.readBoolean(parcel, header);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    return new SafeParcelConfigWrapper(inner, flag);
                }
                parcel.setDataPosition(position);
                return SafeParcelConfigWrapper.DEFAULT;
            case 1: {
                int end = SafeParcelReader.validateObjectHeader(parcel);
                int first = 0;
                int second = 0;
                int third = 0;
                // A field missing from the parcel keeps its default here: the ints stay 0 and flag
                // stays true.
                boolean flag = true;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    SafeParcelReader.skipUnknownField(parcel, header);
                                } else {
                                    flag = SafeParcelReader.readBoolean(parcel, header);
                                }
                            } else {
                                third = SafeParcelReader.readInt(parcel, header);
                            }
                        } else {
                            second = SafeParcelReader.readInt(parcel, header);
                        }
                    } else {
                        first = SafeParcelReader.readInt(parcel, header);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, end);
                return new SafeParcelConfig(first, second, third, flag);
            }
            case 2: {
                int end = SafeParcelReader.validateObjectHeader(parcel);
                String uri = null;
                int version = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        version = SafeParcelReader.readInt(parcel, header);
                    } else if (fieldId != 2) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        uri = SafeParcelReader.createString(parcel, header);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, end);
                return new Scope(version, uri);
            }
            // Any mode other than 0 to 2 falls through to Status, matching the default in
            // newArray.
            default: {
                int end = SafeParcelReader.validateObjectHeader(parcel);
                String statusMessage = null;
                PendingIntent pendingIntent = null;
                ConnectionResult connectionResult = null;
                int statusCode = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        statusCode = SafeParcelReader.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        statusMessage = SafeParcelReader.createString(parcel, header);
                    } else if (fieldId == 3) {
                        pendingIntent = (PendingIntent) SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    } else if (fieldId != 4) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        connectionResult = (ConnectionResult) SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, end);
                return new Status(statusCode, statusMessage, pendingIntent, connectionResult);
            }
        }
    }

    /**
     * The array element type must match the type createFromParcel returns for the same mode.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.type) {
            case 0:
                return new SafeParcelConfigWrapper[size];
            case 1:
                return new SafeParcelConfig[size];
            case 2:
                return new Scope[size];
            default:
                return new Status[size];
        }
    }
}
