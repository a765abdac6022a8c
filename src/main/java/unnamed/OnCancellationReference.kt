package unnamed

import kotlin.coroutines.CoroutineContext

/** Stands for the receiver's onCancellationImplDoNotCall: hands the element to the receiver's handler. */
class OnCancellationReference(
    private val receiver: BufferedChannel,
) : Function3<Throwable, Any?, CoroutineContext, Unit> {
    override fun invoke(cause: Throwable, element: Any?, context: CoroutineContext) {
        // !! throws NullPointerException when onUndeliveredElement is null.
        callUndeliveredElement(this.receiver.onUndeliveredElement!!, element, context)
    }
}
