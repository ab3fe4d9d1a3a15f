/*
 * Keeps coefficients with leading zeros stripped, so degree and isZero can read only the array
 * length and first element. Addition and subtraction are both XOR, and products go through the
 * field's log tables. The Object-typed fields are cast back on every use, so the arithmetic
 * expects instances from the two-argument constructor.
 */
package app.reedsolomon;

/**
 * A polynomial over a GaloisField, coefficients highest-order first: field and the int[]
 * coefficients, which callers read directly. The build reuses this class for a call
 * record in the sign-in chain (the four-argument constructor), which only stores its arguments.
 */
public final class Polynomial {
    public final Object field;
    public final Object coefficients;
    public final int code;
    public final boolean flag;

    public Polynomial(GaloisField field, int[] coefficients) {
        // An empty array has no degree. The zero polynomial is written as {0}.
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        int first = 0;
        // At least one element is kept, so all zeros collapse to {0}, and {0, 0, 3, 1} becomes {3,
        // 1}, degree 1.
        while (first < coefficients.length - 1 && coefficients[first] == 0) {
            first++;
        }
        this.field = field;
        // When nothing is stripped, the caller's array is kept itself rather than copied.
        this.coefficients = first == 0 ? coefficients : java.util.Arrays.copyOfRange(coefficients, first, coefficients.length);
        code = 0;
        flag = false;
    }

    public Polynomial(Object first, Object second, int code, boolean flag) {
        field = first;
        coefficients = second;
        this.code = code;
        this.flag = flag;
    }

    private GaloisField field() {
        return (GaloisField) field;
    }

    private int[] coefficients() {
        return (int[]) coefficients;
    }

    /** Degree. */
    public int degree() {
        return coefficients().length - 1;
    }

    /** Whether this is the zero polynomial. */
    public boolean isZero() {
        // This relies on the stripping: only {0} can have a zero first coefficient.
        return coefficients()[0] == 0;
    }

    /** Coefficient of x^degree. */
    public int coefficient(int degree) {
        int[] c = coefficients();
        // Indexing counts from the end because the array is highest-order first. For {3, 1},
        // coefficient(0) is 1 and coefficient(1) is 3.
        return c[c.length - 1 - degree];
    }

    /** Value at a. */
    public int evaluateAt(int a) {
        int[] c = coefficients();
        // At zero, only the constant term survives.
        if (a == 0) {
            return c[c.length - 1];
        }
        int result = 0;
        for (int coefficient : c) {
            // Horner's rule multiplies by a, then XORs in the next coefficient. For a == 1 the
            // multiply is skipped, so the value is the XOR of all coefficients.
            result = (a == 1 ? result : field().multiply(a, result)) ^ coefficient;
        }
        return result;
    }

    /** Sum (and difference) with another polynomial over the same field. */
    public Polynomial addOrSubtract(Polynomial other) {
        // GaloisField does not override equals, so both polynomials must share one field instance.
        if (!field().equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        // Adding zero returns the other operand itself, not a copy.
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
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
        // The low-order ends are aligned: the longer array's extra leading terms copy over and the
        // overlapping terms XOR. If equal top terms cancel, the constructor strips the resulting
        // zeros.
        int offset = large.length - small.length;
        System.arraycopy(large, 0, sum, 0, offset);
        for (int i = offset; i < large.length; i++) {
            sum[i] = small[i - offset] ^ large[i];
        }
        return new Polynomial(field(), sum);
    }

    /** Product with a field element. */
    public Polynomial multiply(int scalar) {
        // The shortcuts return shared instances: the field's zero for 0, and this for 1.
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
        return new Polynomial(field(), product);
    }
}
