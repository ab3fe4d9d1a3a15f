/* Stand-in for the Kotlin parameter null check. */
package k3;

public final class c_2 {
    private c_2() {
    }

    public static void e(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
