/*
 * Registers ViewTreeObserver listeners on a view's observer and removes them again when a scope
 * ends, either a lifecycle owner's Lifecycle or another view's attachment. Each public overload
 * picks one listener type, supplies matching add and remove lambdas, wraps its scope argument, and
 * passes everything to addScopedListener. That function adds the listener at once, keeps track of
 * which observer should later take the removal, and returns a registration. The first remove call
 * on that registration, whether made by hand or triggered by the scope ending, takes the listener
 * off; later calls do nothing.
 */
@file:JvmName("ViewTreeObserverListeners")

package androidx.core.view

import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Ties the listener to scope.lifecycle; the returned registration can still be removed by hand
 * before that lifecycle ends.
 */
public fun View.addOnGlobalLayoutListener(
    scope: LifecycleOwner,
    listener: ViewTreeObserver.OnGlobalLayoutListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = LifecycleOwnerScope(scope.lifecycle),
    add = { it.addOnGlobalLayoutListener(listener) },
    remove = { it.removeOnGlobalLayoutListener(listener) },
)

/**
 * Here the scope is a second view wrapped in AttachedViewScope, while the receiver view still
 * supplies the observer that holds the listener.
 */
public fun View.addOnGlobalLayoutListener(
    scope: View,
    listener: ViewTreeObserver.OnGlobalLayoutListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = AttachedViewScope(scope),
    add = { it.addOnGlobalLayoutListener(listener) },
    remove = { it.removeOnGlobalLayoutListener(listener) },
)

public fun View.addOnPreDrawListener(
    scope: LifecycleOwner,
    listener: ViewTreeObserver.OnPreDrawListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = LifecycleOwnerScope(scope.lifecycle),
    add = { it.addOnPreDrawListener(listener) },
    remove = { it.removeOnPreDrawListener(listener) },
)

public fun View.addOnPreDrawListener(
    scope: View,
    listener: ViewTreeObserver.OnPreDrawListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = AttachedViewScope(scope),
    add = { it.addOnPreDrawListener(listener) },
    remove = { it.removeOnPreDrawListener(listener) },
)

public fun View.addOnDrawListener(
    scope: LifecycleOwner,
    listener: ViewTreeObserver.OnDrawListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = LifecycleOwnerScope(scope.lifecycle),
    add = { it.addOnDrawListener(listener) },
    remove = { it.removeOnDrawListener(listener) },
)

public fun View.addOnDrawListener(
    scope: View,
    listener: ViewTreeObserver.OnDrawListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = AttachedViewScope(scope),
    add = { it.addOnDrawListener(listener) },
    remove = { it.removeOnDrawListener(listener) },
)

public fun View.addOnScrollChangedListener(
    scope: LifecycleOwner,
    listener: ViewTreeObserver.OnScrollChangedListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = LifecycleOwnerScope(scope.lifecycle),
    add = { it.addOnScrollChangedListener(listener) },
    remove = { it.removeOnScrollChangedListener(listener) },
)

public fun View.addOnScrollChangedListener(
    scope: View,
    listener: ViewTreeObserver.OnScrollChangedListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = AttachedViewScope(scope),
    add = { it.addOnScrollChangedListener(listener) },
    remove = { it.removeOnScrollChangedListener(listener) },
)

public fun View.addOnGlobalFocusChangeListener(
    scope: LifecycleOwner,
    listener: ViewTreeObserver.OnGlobalFocusChangeListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = LifecycleOwnerScope(scope.lifecycle),
    add = { it.addOnGlobalFocusChangeListener(listener) },
    remove = { it.removeOnGlobalFocusChangeListener(listener) },
)

public fun View.addOnGlobalFocusChangeListener(
    scope: View,
    listener: ViewTreeObserver.OnGlobalFocusChangeListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = AttachedViewScope(scope),
    add = { it.addOnGlobalFocusChangeListener(listener) },
    remove = { it.removeOnGlobalFocusChangeListener(listener) },
)

public fun View.addOnTouchModeChangeListener(
    scope: LifecycleOwner,
    listener: ViewTreeObserver.OnTouchModeChangeListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = LifecycleOwnerScope(scope.lifecycle),
    add = { it.addOnTouchModeChangeListener(listener) },
    remove = { it.removeOnTouchModeChangeListener(listener) },
)

public fun View.addOnTouchModeChangeListener(
    scope: View,
    listener: ViewTreeObserver.OnTouchModeChangeListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = AttachedViewScope(scope),
    add = { it.addOnTouchModeChangeListener(listener) },
    remove = { it.removeOnTouchModeChangeListener(listener) },
)

/**
 * The receiver's observer takes the listener even while the receiver is detached;
 * addScopedListener works out which observer gets the later removal.
 */
public fun View.addOnWindowAttachListener(
    scope: LifecycleOwner,
    listener: ViewTreeObserver.OnWindowAttachListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = LifecycleOwnerScope(scope.lifecycle),
    add = { it.addOnWindowAttachListener(listener) },
    remove = { it.removeOnWindowAttachListener(listener) },
)

public fun View.addOnWindowAttachListener(
    scope: View,
    listener: ViewTreeObserver.OnWindowAttachListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = AttachedViewScope(scope),
    add = { it.addOnWindowAttachListener(listener) },
    remove = { it.removeOnWindowAttachListener(listener) },
)

public fun View.addOnWindowFocusChangeListener(
    scope: LifecycleOwner,
    listener: ViewTreeObserver.OnWindowFocusChangeListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = LifecycleOwnerScope(scope.lifecycle),
    add = { it.addOnWindowFocusChangeListener(listener) },
    remove = { it.removeOnWindowFocusChangeListener(listener) },
)

public fun View.addOnWindowFocusChangeListener(
    scope: View,
    listener: ViewTreeObserver.OnWindowFocusChangeListener,
): ViewTreeObserverRegistration = addScopedListener(
    scope = AttachedViewScope(scope),
    add = { it.addOnWindowFocusChangeListener(listener) },
    remove = { it.removeOnWindowFocusChangeListener(listener) },
)

/**
 * Shared body of every overload; add and remove must refer to the same listener instance, since
 * removal is handed only an observer.
 */
private fun View.addScopedListener(
    scope: ListenerScope,
    add: (ViewTreeObserver) -> Unit,
    remove: (ViewTreeObserver) -> Unit,
): ViewTreeObserverRegistration {
    // A scope that has already ended gets no listener at all, and the returned registration's
    // remove does nothing.
    if (scope.isEnded) {
        return ViewTreeObserverRegistration {}
    }

    // The observer that removal should target; it may be replaced below once the view is attached.
    var observer: ViewTreeObserver = viewTreeObserver
    // Non-null until the first removal, which clears it so that removal runs only once.
    var removeListener: ((ViewTreeObserver) -> Unit)? = remove
    // Replaced by the callback that doOnEnd returns once the registration exists; the empty
    // default covers the time before that.
    var onEnd = {}

    // A detached view hands out a temporary observer whose listeners Android merges into the
    // window's observer when the view attaches.
    add(observer)
    // Track the observer the view ends up with once it is attached.
    if (isAttachedToWindow) {
        observer = viewTreeObserver
    } else {
        // The attach listener unregisters itself on its first call, so it fires at most once, and
        // points observer at the attached view's observer, which by then holds the merged
        // listener.
        addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    removeOnAttachStateChangeListener(this)
                    observer = view.viewTreeObserver
                }

                override fun onViewDetachedFromWindow(view: View) = Unit
            },
        )
    }

    val registration = ViewTreeObserverRegistration {
        // Only the first call gets past this point, because removeListener is cleared before onEnd
        // runs; a nested or repeated remove finds null and returns.
        removeListener?.let { listenerRemoval ->
            removeListener = null
            // Runs the callback that doOnEnd returned, before the listener itself is taken off the
            // observer.
            onEnd()
            // A merged temporary observer reports isAlive as false, so the view's current observer
            // takes the removal instead; for example, a listener added while detached and removed
            // after attach is removed from the window's observer.
            listenerRemoval(if (observer.isAlive) observer else viewTreeObserver)
        }
    }
    // When the scope ends it calls remove on this registration, which is the same path a manual
    // remove takes.
    onEnd = scope.doOnEnd { registration.remove() }
    return registration
}
