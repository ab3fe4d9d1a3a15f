/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): argument checks. */
package h1;

public final class q_2 {
    private q_2() {
    }

    public static void a(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static String d(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }
}
