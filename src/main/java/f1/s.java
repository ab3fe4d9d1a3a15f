package f1;

import android.os.Parcelable;

/**
 * Abstract base with no members; subclasses supply the creator methods.
 */
public abstract class s implements Parcelable.Creator {
}
