/*
 * Copies the given elements once; each cursor from listIterator reads that copy, so later changes
 * to the caller's array do not show.
 */
package app.collect;

/** An immutable list of the elements it was built with, read through ListCursor. */
public final class FixedList {
    public static final ListCursor EMPTY_CURSOR = new ListCursor(new Object[0], 0, 0);

    private final Object[] elements;

    public FixedList(Object... elements) {
        this.elements = elements.clone();
    }

    public ListCursor listIterator(int index) {
        // An index equal to the size is valid and yields a cursor already at its end.
        if (index < 0 || index > elements.length) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + elements.length);
        }
        return new ListCursor(elements, index, elements.length);
    }
}
