/*
 * Wraps a suspended continuation for an owning ContinuationState. Most calls are forwarded as they
 * are. Both resume paths clear the owner's updater-held field: tryResume clears it only when the
 * resume succeeds, and resume clears it before resuming.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function3;

public final class ContinuationHandle implements ContinuationDelegate, ContinuationResumer {
    public final SuspendedContinuation delegate;
    public final ContinuationState owner;

    public ContinuationHandle(ContinuationState owner, SuspendedContinuation delegate) {
        super();
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public final void invokeOnCancellation(CancelSegment segment, int index) {
        this.delegate.invokeOnCancellation(segment, index);
    }

    @Override
    public final CoroutineContext getContext() {
        return this.delegate.context;
    }

    @Override
    public final ResumeToken tryResume(Object value, Function3 onCancellation) {
        // The value must be Unit. The onCancellation argument is not used; a ResumeCallback bound
        // to the owner and this handle is passed instead.
        Unit unit = (Unit) value;
        ContinuationState owner = this.owner;
        ResumeCallback callback = new ResumeCallback(owner, this);
        ResumeToken token = this.delegate.tryResumeWith(unit, callback);
        // A non-null token means the resume was claimed, so the owner's field is cleared only
        // then; a failed attempt leaves it as it was.
        if (token != null) {
            ContinuationState.updater.set(owner, null);
        }

        return token;
    }

    @Override
    public final void resume(Object value, Function3 onCancellation) {
        Unit unit = (Unit) value;
        ContinuationState owner = this.owner;
        // The field is cleared unconditionally, before resuming, and the delegate's own resume
        // mode is reused.
        ContinuationState.updater.set(owner, null);
        SignalMessage message = new SignalMessage(owner, this);
        SuspendedContinuation delegate = this.delegate;
        delegate.resumeImpl(unit, delegate.resumeMode, new ResumeCallback((byte) 1, message));
    }

    @Override
    public final void completeResume(Object token) {
        this.delegate.completeResume(token);
    }

    @Override
    public final void resumeWith(Object result) {
        this.delegate.resumeWith(result);
    }
}
