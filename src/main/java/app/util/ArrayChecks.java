/*
 * Checks a prefix of an array for nulls and returns the same array, so it can be used inline.
 * Elements past length are not checked.
 */
package app.util;

/** Array checks. */
public final class ArrayChecks {
    private ArrayChecks() {
    }

    /** Throws if any of the first length elements is null; returns the array. */
    public static Object[] checkElementsNotNull(Object[] array, int length) {
        for (int i = 0; i < length; i++) {
            if (array[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
        return array;
    }
}
