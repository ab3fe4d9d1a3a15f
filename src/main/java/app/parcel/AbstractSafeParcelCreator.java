/*
 * A Parcelable.Creator base that declares no members of its own.
 */
package app.parcel;

import android.os.Parcelable;

public abstract class AbstractSafeParcelCreator implements Parcelable.Creator {
}
