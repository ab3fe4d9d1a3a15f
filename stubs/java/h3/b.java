/* Stand-in for the Kotlin collection helper toList(): a copy of the given elements. */
package h3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b {
    private b() {
    }

    public static List k0(Iterable elements) {
        List copy = new ArrayList();
        for (Object element : elements) {
            copy.add(element);
        }
        return Collections.unmodifiableList(copy);
    }
}
