/*
 * Tracks one back callback's membership in a registration and the dispatcher state that
 * registration shares, and keeps an isActive flag that depends on both the callback and a
 * requested enable flag.
 */
package unnamed

internal class BackCallbackHandle internal constructor(
    private val backCallback: BackPressCallback, @JvmField val callback: BackCallbackOwner
) {

    val innerCallbacks: List<BackCallbackOwner> = emptyList()
    val overlayCallbacks: List<BackCallbackOwner> = emptyList()
    var parent: BackCallbackRegistration? = null
    /**
     * Starts from the callback's own enabled flag; setEnabled later combines that flag with
     * enableRequested.
     */
    var isActive: Boolean = backCallback.isEnabled
    var enableRequested: Boolean = true

    @JvmName("detach")
    fun detach() {
        // Does nothing when unattached or when the registration no longer lists this handle, so a
        // second detach call has no effect.
        parent?.let { registration ->
            if (!registration.handles.remove(this)) return@let

            val state = registration.dispatcherState

            // When this handle owns the current gesture, the shared gesture fields are cleared
            // before the handle leaves the state's lists.
            if (this === state.activeHandle) {
                // Cancel the gesture this handle was driving
                if (state.gestureDirection == -1) backCallback.handleOnBackCancelled()
                state.activeHandle = null
                state.gestureDirection = 0
                state.activeEvent = null
            }

            state.pendingHandles.remove(this)
            state.visibleHandles.remove(this)
            parent = null
            // Runs last, once no list in the state still holds this handle.
            state.update()
        }
    }

    @JvmName("setEnabled")
    fun setEnabled(enabled: Boolean) {
        this.enableRequested = enabled
        // Active needs both the requested flag and an enabled callback; update runs only when
        // this changes.
        val active = enabled && backCallback.isEnabled
        if (isActive != active) {
            isActive = active
            parent?.dispatcherState?.update()
        }
    }
}
