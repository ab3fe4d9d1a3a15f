// Stand-in for the AndroidX Lifecycle observer interface (build name r_2); only what this app calls.
package androidx.lifecycle;

public interface r_2 {
    void e(Object value);
}
