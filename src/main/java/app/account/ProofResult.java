/*
 * Holds a check's state, security level and version, fixed at construction; code is the one
 * mutable field and stays 0 unless failure sets it.
 */
package app.account;

/**
 * The outcome of a proof key check. State 2 marks a ready key; a failure has state 0 and names
 * its cause in code.
 */
public final class ProofResult {
    public final int state;
    public final int securityLevel;
    public final int version;
    public int code;

    public ProofResult(int state, int securityLevel, int version) {
        this.state = state;
        this.securityLevel = securityLevel;
        this.version = version;
    }

    public static ProofResult failure(int code) {
        // Every failure reports security level 0 and version 1.
        ProofResult result = new ProofResult(0, 0, 1);
        result.code = code;
        return result;
    }
}
