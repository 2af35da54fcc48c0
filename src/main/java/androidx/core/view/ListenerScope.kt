package androidx.core.view

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** What a listener is tied to: it is taken off when the scope ends. */
internal interface ListenerScope {
    val isEnded: Boolean

    /** Calls callback when the scope ends; the returned function stops that watching. */
    fun doOnEnd(callback: () -> Unit): () -> Unit
}

/** Ends when the lifecycle is destroyed. */
internal class LifecycleOwnerScope(private val lifecycle: Lifecycle) : ListenerScope {
    override val isEnded: Boolean
        get() = lifecycle.currentState == Lifecycle.State.DESTROYED

    override fun doOnEnd(callback: () -> Unit): () -> Unit {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) callback()
        }
        lifecycle.addObserver(observer)
        return { lifecycle.removeObserver(observer) }
    }
}

/** Ends when the view is detached from its window. */
internal class AttachedViewScope(private val view: View) : ListenerScope {
    override val isEnded: Boolean
        get() = !view.isAttachedToWindow

    override fun doOnEnd(callback: () -> Unit): () -> Unit {
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit

            override fun onViewDetachedFromWindow(view: View) = callback()
        }
        view.addOnAttachStateChangeListener(listener)
        return { view.removeOnAttachStateChangeListener(listener) }
    }
}
