// Stand-in for the AndroidX Lifecycle observer interface; only what this app calls.
package androidx.lifecycle;

public interface r_2 {
    void e(Object value);
}
