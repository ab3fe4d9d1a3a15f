/*
 * An immutable pair; failure always leaves value null and stores its code as status.
 */
package app.proof;

/**
 * A signing outcome: status 1 with the signed value, or a failure code with no value.
 */
public final class SignResult {
    public final Object value;
    public final int status;

    public SignResult(Object value, int status) {
        this.value = value;
        this.status = status;
    }

    public static SignResult failure(int code) {
        return new SignResult(null, code);
    }
}
