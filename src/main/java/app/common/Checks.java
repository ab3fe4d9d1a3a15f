/*
 * Returns its argument unchanged so a check can wrap an expression inline; null throws
 * NullPointerException.
 */
package app.common;

/** Argument checks. */
public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
