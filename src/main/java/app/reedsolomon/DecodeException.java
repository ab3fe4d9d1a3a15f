/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package app.reedsolomon;

/** Raised when a Reed-Solomon codeword has more errors than it can correct. */
public final class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }
}
