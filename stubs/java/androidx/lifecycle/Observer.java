// Stand-in for the AndroidX Lifecycle observer interface; only what this app calls.
package androidx.lifecycle;

/**
 * Not generic, unlike AndroidX's Observer<T>, so onChanged takes any Object.
 */
public interface Observer {
    void onChanged(Object value);
}
