/*
 * Holds two byte arrays, each copied from its constructor argument so later changes by the caller
 * do not reach them.
 */
package app.account;

import java.util.Arrays;

public final class ByteSecrets {

    public final byte[] firstBytes;
    public final byte[] secondBytes;

    /**
     * A null argument throws NullPointerException when its length is read.
     */
    public ByteSecrets(byte[] firstBytesArg, byte[] secondBytesArg) {
        this.firstBytes = Arrays.copyOf(firstBytesArg, firstBytesArg.length);
        this.secondBytes = Arrays.copyOf(secondBytesArg, secondBytesArg.length);
    }

    public ByteSecrets(byte[] accessToken, byte[] refreshToken, byte[] scopeBytes) {
        Arrays.copyOf(accessToken, accessToken.length);
        this.firstBytes = Arrays.copyOf(refreshToken, refreshToken.length);
        this.secondBytes = Arrays.copyOf(scopeBytes, scopeBytes.length);
    }
}
