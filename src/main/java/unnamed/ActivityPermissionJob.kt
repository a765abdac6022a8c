package unnamed

import android.app.Activity

class ActivityPermissionJob(
    val owner: RequestPermissionWrapper,
    val activity: Activity
) {
    suspend operator fun invoke(scope: ListenerScope) {
        val listener = ScopeListener(3, scope)
        // The request is issued before suspending, and the await below keeps this job running
        // until the scope closes.
        owner.permissionRequester.requestPermissions(activity, CallbackRunner(0), listener)
        // Suspends until the scope closes, then runs the owner's action for the listener
        ScopeAwait.awaitClosed(scope, OwnerListenerAction(owner, listener, 6))
    }
}
