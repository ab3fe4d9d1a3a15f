/*
 * Builds the exponent and log tables of a binary finite field once, so multiply and inverse become
 * table lookups. The shared zero and one polynomials are what Polynomial returns for trivial
 * products.
 */
package app.reedsolomon;

/**
 * The finite field GF(size) built from a primitive polynomial, with the exponent and log tables
 * that Reed-Solomon decoding reads directly.
 */
public final class GaloisField {
    /** The QR code field: x^8 + x^4 + x^3 + x^2 + 1, 256 elements, generator base 0. */
    public static final GaloisField DEFAULT_FIELD = new GaloisField(0x11D, 256, 0);

    public final int[] expTable;
    public final int[] logTable;
    public final int primitive;
    public final int size;
    public final int generatorBase;
    public final Polynomial zero;
    public final Polynomial one;

    public GaloisField(int primitive, int size, int generatorBase) {
        this.primitive = primitive;
        this.size = size;
        this.generatorBase = generatorBase;
        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        // Each step doubles x; on overflow it XORs in the primitive and masks to size-1 bits. With
        // 0x11D and 256, entry 8 is (0x100 ^ 0x11D) & 0xFF, which is 0x1D.
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        // This stops before size-1 because that entry wraps back to 1 and would overwrite
        // logTable[1] = 0.
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }
        zero = new Polynomial(this, new int[]{0});
        one = new Polynomial(this, new int[]{1});
    }

    public int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // Exponents add modulo size-1, so for 256 elements, logs 200 and 100 give exp[45].
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    public int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        // For a = 1 this reads entry size-1, which the loop wraps back to 1.
        return expTable[size - logTable[a] - 1];
    }

    @Override
    public String toString() {
        return "GF(0x" + Integer.toHexString(primitive) + ',' + size + ')';
    }
}
