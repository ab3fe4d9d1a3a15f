package androidx.fragment.app;

import app.reedsolomon.GaloisField;

/**
 * A polynomial over a GaloisField, coefficients highest-order first: c_3 is the field and d_3
 * the int[] coefficients, which callers read directly. The build reuses this class for a call
 * record in the sign-in chain (the four-argument constructor), which only stores its arguments.
 */
public final class s {
    public final Object c_3;
    public final Object d_3;
    public final int e_3;
    public final boolean f_3;

    public s(GaloisField field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        int first = 0;
        while (first < coefficients.length - 1 && coefficients[first] == 0) {
            first++;
        }
        c_3 = field;
        d_3 = first == 0 ? coefficients : java.util.Arrays.copyOfRange(coefficients, first, coefficients.length);
        e_3 = 0;
        f_3 = false;
    }

    public s(Object first, Object second, int code, boolean flag) {
        c_3 = first;
        d_3 = second;
        e_3 = code;
        f_3 = flag;
    }

    private GaloisField field() {
        return (GaloisField) c_3;
    }

    private int[] coefficients() {
        return (int[]) d_3;
    }

    /** Degree. */
    public int y() {
        return coefficients().length - 1;
    }

    /** Whether this is the zero polynomial. */
    public boolean B() {
        return coefficients()[0] == 0;
    }

    /** Coefficient of x^degree. */
    public int x(int degree) {
        int[] c = coefficients();
        return c[c.length - 1 - degree];
    }

    /** Value at a. */
    public int u(int a) {
        int[] c = coefficients();
        if (a == 0) {
            return c[c.length - 1];
        }
        int result = 0;
        for (int coefficient : c) {
            result = (a == 1 ? result : field().multiply(a, result)) ^ coefficient;
        }
        return result;
    }

    /** Sum (and difference) with another polynomial over the same field. */
    public s d(s other) {
        if (!field().equals(other.c_3)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (B()) {
            return other;
        }
        if (other.B()) {
            return this;
        }
        int[] small = coefficients();
        int[] large = other.coefficients();
        if (small.length > large.length) {
            int[] swap = small;
            small = large;
            large = swap;
        }
        int[] sum = new int[large.length];
        int offset = large.length - small.length;
        System.arraycopy(large, 0, sum, 0, offset);
        for (int i = offset; i < large.length; i++) {
            sum[i] = small[i - offset] ^ large[i];
        }
        return new s(field(), sum);
    }

    /** Product with a field element. */
    public s E(int scalar) {
        if (scalar == 0) {
            return field().zero;
        }
        if (scalar == 1) {
            return this;
        }
        int[] c = coefficients();
        int[] product = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            product[i] = field().multiply(c[i], scalar);
        }
        return new s(field(), product);
    }
}
