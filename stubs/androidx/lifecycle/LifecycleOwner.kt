// Stand-in for the lifecycle library: only what this library, its README and its tests call.
package androidx.lifecycle

public interface LifecycleOwner {
    public val lifecycle: Lifecycle
}
