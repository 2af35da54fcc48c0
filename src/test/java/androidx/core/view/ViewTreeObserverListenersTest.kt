/*
 * Checks that each scoped listener overload on View keeps its listener on the view's
 * ViewTreeObserver until the scope ends, and that the returned registration takes it off. Each
 * added listener records a name into calls. fireAll clears calls, drives all eight dispatch paths
 * of the receiver's observer, and returns what was recorded. Owner is a lifecycle the test
 * destroys by hand, and its observer set can be inspected afterwards. JUnit builds a fresh
 * instance for each test, so every test starts with newly attached views.
 */
package androidx.core.view

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewTreeObserverListenersTest {
    /**
     * setup() drives the activity to resumed, so content, receiver and scopeView start attached to
     * a window; the view-scope tests rely on scopeView being attached at first.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = FrameLayout(activity).also { activity.setContentView(it) }
    private val receiver = View(activity).also { content.addView(it) }
    private val scopeView = View(activity).also { content.addView(it) }
    private val calls = mutableSetOf<String>()
    /**
     * The exact set fireAll must return while all eight listeners are registered.
     */
    private val every = setOf("layout", "preDraw", "draw", "scroll", "focus", "touch", "attach", "windowFocus")
    private val layout = ViewTreeObserver.OnGlobalLayoutListener { calls += "layout" }
    private val attach = object : ViewTreeObserver.OnWindowAttachListener {
        override fun onWindowAttached() {
            calls += "attach"
        }

        override fun onWindowDetached() = Unit
    }

    /** A lifecycle that the test destroys, with the observers still watching it in sight. */
    private class Owner : LifecycleOwner {
        /**
         * Starting at INITIALIZED means a scope built on this owner is not ended until destroy
         * runs.
         */
        var state = Lifecycle.State.INITIALIZED
        val observers = mutableSetOf<LifecycleObserver>()
        override val lifecycle = object : Lifecycle() {
            override val currentState get() = state

            override fun addObserver(observer: LifecycleObserver) {
                observers += observer
            }

            override fun removeObserver(observer: LifecycleObserver) {
                observers -= observer
            }
        }

        fun destroy() {
            state = Lifecycle.State.DESTROYED
            // Iterating a copy lets an observer remove itself from observers while it is being
            // notified; the first test expects the set to be empty afterwards.
            observers.toList().forEach {
                (it as LifecycleEventObserver).onStateChanged(this, Lifecycle.Event.ON_DESTROY)
            }
        }
    }

    /** Fires every listener type on the receiver's observer as the framework's dispatch does. */
    private fun fireAll(): Set<String> {
        calls.clear()
        val observer = receiver.viewTreeObserver
        // The remaining dispatch methods are not public, so this looks one up by name through
        // reflection and makes it accessible; single throws if the name is missing or overloaded.
        fun hidden(name: String, vararg args: Any?) = ViewTreeObserver::class.java.declaredMethods
            .single { it.name == name }.apply { isAccessible = true }.invoke(observer, *args)
        observer.dispatchOnGlobalLayout()
        observer.dispatchOnPreDraw()
        observer.dispatchOnDraw()
        hidden("dispatchOnScrollChanged")
        // Old focus is null and new focus is receiver.
        hidden("dispatchOnGlobalFocusChange", null, receiver)
        hidden("dispatchOnTouchModeChanged", true)
        hidden("dispatchOnWindowAttachedChange", true)
        hidden("dispatchOnWindowFocusChange", true)
        return calls.toSet()
    }

    @Test
    fun lifecycleScopeKeepsEveryListenerUntilDestroyed() {
        val owner = Owner()
        receiver.addOnGlobalLayoutListener(owner, layout)
        receiver.addOnPreDrawListener(owner) { calls.add("preDraw") }
        receiver.addOnDrawListener(owner) { calls += "draw" }
        receiver.addOnScrollChangedListener(owner) { calls += "scroll" }
        receiver.addOnGlobalFocusChangeListener(owner) { _, _ -> calls += "focus" }
        receiver.addOnTouchModeChangeListener(owner) { calls += "touch" }
        receiver.addOnWindowAttachListener(owner, attach)
        receiver.addOnWindowFocusChangeListener(owner) { calls += "windowFocus" }
        assertEquals(every, fireAll())
        owner.destroy()
        // Nothing fires after destroy, so all eight overloads removed their listeners when the
        // lifecycle ended.
        assertEquals(emptySet<String>(), fireAll())
        assertTrue(owner.observers.isEmpty())
    }

    @Test
    fun viewScopeKeepsEveryListenerUntilDetached() {
        receiver.addOnGlobalLayoutListener(scopeView, layout)
        receiver.addOnPreDrawListener(scopeView) { calls.add("preDraw") }
        receiver.addOnDrawListener(scopeView) { calls += "draw" }
        receiver.addOnScrollChangedListener(scopeView) { calls += "scroll" }
        receiver.addOnGlobalFocusChangeListener(scopeView) { _, _ -> calls += "focus" }
        receiver.addOnTouchModeChangeListener(scopeView) { calls += "touch" }
        receiver.addOnWindowAttachListener(scopeView, attach)
        receiver.addOnWindowFocusChangeListener(scopeView) { calls += "windowFocus" }
        assertEquals(every, fireAll())
        // Removing scopeView from content detaches it, which ends its AttachedViewScope.
        content.removeView(scopeView)
        assertEquals(emptySet<String>(), fireAll())
    }

    @Test
    fun removeByHandWorksOnceAndStopsWatchingTheScope() {
        val owner = Owner()
        val registration = receiver.addOnGlobalLayoutListener(owner, layout)
        registration.remove()
        assertEquals(emptySet<String>(), fireAll())
        assertTrue(owner.observers.isEmpty())
        // Added again outside the registration: neither a second remove nor the scope's end touches it.
        receiver.viewTreeObserver.addOnGlobalLayoutListener(layout)
        // The registration was already used, so this second call must not remove the layout
        // listener that was added again directly.
        registration.remove()
        owner.destroy()
        assertEquals(setOf("layout"), fireAll())
    }

    @Test
    fun endedScopeAddsNothing() {
        // An owner that is already destroyed and a view never added to a window are both ended
        // scopes from the start.
        val owner = Owner().apply { destroy() }
        val registrations = listOf(
            receiver.addOnGlobalLayoutListener(owner, layout),
            receiver.addOnWindowAttachListener(View(activity), attach),
        )
        assertEquals(emptySet<String>(), fireAll())
        // Removing registrations from ended scopes must not throw.
        registrations.forEach { it.remove() }
    }

    @Test
    fun listenerAddedWhileDetachedMovesToTheWindowObserver() {
        val detached = View(activity)
        // A view with no window has its own ViewTreeObserver; attaching it merges that observer's
        // listeners into the window's observer.
        val registration = detached.addOnGlobalLayoutListener(Owner(), layout)
        content.addView(detached)
        detached.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(setOf("layout"), calls)
        // The registration still finds the listener after the merge, so fireAll on the shared
        // observer records nothing.
        registration.remove()
        assertEquals(emptySet<String>(), fireAll())
    }
}
