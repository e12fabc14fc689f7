/*
 * Creates a binding the first time value is read and caches it for a lifecycle supplied by the
 * subclass. On the first read, createBinding runs and attachBinding registers an observer for
 * ON_DESTROY. When the lifecycle is destroyed, the observer is removed and the cache is cleared
 * later on the main thread, so the next read builds a new binding.
 */
package view.binding

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.viewbinding.ViewBinding

abstract class ViewBindingProperty<BindingT : ViewBinding> :
    Lazy<BindingT> {

    private var binding: BindingT? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            detach()
        }
    }

    private fun detach() {
        getLifecycle().removeObserver(lifecycleObserver)
        clearBindingLater()
    }

    private fun clearBindingLater() {
        // Posting delays the reset until queued main-thread work has run, so code still handling
        // ON_DESTROY keeps getting the same binding.
        mainHandler.post { binding = null }
    }

    private fun attachBinding(binding: BindingT) {
        // When the lifecycle is already destroyed, the binding is returned but not cached, so
        // every later read calls createBinding again.
        if (getLifecycle().currentState == Lifecycle.State.DESTROYED) {
            Log.e("ViewBindingTag", "Init called when lifecycle current state is DESTROYED")
        } else {
            getLifecycle().addObserver(lifecycleObserver)
            this.binding = binding
        }
    }

    override val value: BindingT
        get() {
            var current = binding
            if (current == null) {
                current = createBinding()
                attachBinding(binding = current)
            }
            return current
        }

    override fun isInitialized(): Boolean = binding != null

    abstract fun createBinding(): BindingT
    abstract fun getLifecycle(): Lifecycle
}
