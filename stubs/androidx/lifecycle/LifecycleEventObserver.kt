// Stand-in for the lifecycle library: only what this library, its README and its tests call.
package androidx.lifecycle

public fun interface LifecycleEventObserver {
    public fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event)
}
