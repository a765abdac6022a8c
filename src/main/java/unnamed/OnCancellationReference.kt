package unnamed

import kotlin.coroutines.CoroutineContext

/** Stands for the receiver's onCancellationImplDoNotCall: hands the element to the receiver's handler. */
class OnCancellationReference(
    private val receiver: i7,
) : Function3<Throwable, Any?, CoroutineContext, Unit> {
    override fun invoke(cause: Throwable, o: Any?, context: CoroutineContext) {
        // !! throws NullPointerException when d is null.
        av1.a(this.receiver.d!!, o, context)
    }
}
