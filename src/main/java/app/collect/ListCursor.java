/*
 * Steps from start up to, but not including, end; the constructor checks nothing, so the bounds
 * must lie within the array.
 */
package app.collect;

import java.util.NoSuchElementException;

/** A forward cursor over a fixed array range. */
public final class ListCursor {
    private final Object[] elements;
    private final int end;
    private int position;

    public ListCursor(Object[] elements, int start, int end) {
        this.elements = elements;
        this.position = start;
        this.end = end;
    }

    public boolean hasNext() {
        return position < end;
    }

    public Object next() {
        if (position >= end) {
            throw new NoSuchElementException();
        }
        // Returns then advances: start 2, end 3 yields one element.
        return elements[position++];
    }
}
