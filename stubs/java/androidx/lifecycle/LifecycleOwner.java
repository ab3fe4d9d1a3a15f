// Stand-in for the AndroidX LifecycleOwner interface; a marker, as this app only casts to it.
package androidx.lifecycle;

public interface LifecycleOwner {
}
