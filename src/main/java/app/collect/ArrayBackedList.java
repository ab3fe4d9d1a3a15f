/*
 * Later writes to the first size slots of the caller's array show through asList; EMPTY is one
 * shared zero-length instance.
 */
package app.collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An immutable list over the first size slots of an array (the array is not copied). */
public final class ArrayBackedList {
    public static final ArrayBackedList EMPTY = new ArrayBackedList(new Object[0], 0);

    private final Object[] elements;
    private final int size;

    public ArrayBackedList(Object[] elements, int size) {
        // size may equal capacity: a four-slot array allows size 0 to 4, and 5 throws.
        if (size < 0 || size > elements.length) {
            throw new IndexOutOfBoundsException("size " + size + ", capacity " + elements.length);
        }
        this.elements = elements;
        this.size = size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public List<Object> asList() {
        return Collections.unmodifiableList(Arrays.asList(elements).subList(0, size));
    }
}
