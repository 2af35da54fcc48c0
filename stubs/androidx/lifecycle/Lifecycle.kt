// Stand-in for the lifecycle library: only what this library, its README and its tests call.
package androidx.lifecycle

public abstract class Lifecycle {
    public abstract val currentState: State

    public abstract fun addObserver(observer: LifecycleEventObserver)

    public abstract fun removeObserver(observer: LifecycleEventObserver)

    public enum class State { DESTROYED, INITIALIZED }

    public enum class Event(public val targetState: State) {
        ON_DESTROY(State.DESTROYED),
    }
}
