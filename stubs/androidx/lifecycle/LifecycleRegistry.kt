// Stand-in for the lifecycle library: the lifecycle that its owner drives, event by event, as an
// activity does on its way from creation to destruction.
package androidx.lifecycle

public class LifecycleRegistry(private val owner: LifecycleOwner) : Lifecycle() {
    private val observers = mutableListOf<LifecycleEventObserver>()

    override var currentState: State = State.INITIALIZED
        private set

    override fun addObserver(observer: LifecycleEventObserver) {
        observers += observer
    }

    override fun removeObserver(observer: LifecycleEventObserver) {
        observers -= observer
    }

    /** Moves to the event's state and tells each observer; an observer may remove itself. */
    public fun handleLifecycleEvent(event: Event) {
        currentState = event.targetState
        observers.toList().forEach { it.onStateChanged(owner, event) }
    }
}
