package androidx.core.view

/** Returned by every listener overload; remove takes the listener off, and only the first call does. */
public fun interface ViewTreeObserverRegistration {
    public fun remove()
}
