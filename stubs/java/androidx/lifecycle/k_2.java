// Stand-in for the AndroidX LifecycleOwner interface (build name k_2); a marker, as this app only casts to it.
package androidx.lifecycle;

public interface k_2 {
}
