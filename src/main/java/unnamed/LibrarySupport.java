/*
 * Gives the shapes the library's Java code relies on for engines, registries, flows, suspended
 * continuations, view transitions and barcode output. LazyFactory puts off building an engine
 * until it is invoked, and then asks its owner. The channel flow classes carry a coroutine
 * context, a buffer capacity and an overflow mode, and create makes a copy with changed settings.
 * ContinuationState keeps a volatile owner that is changed through a shared field updater, and
 * ResumeCallback uses that updater to set the owner back to null when a resumed waiter is
 * cancelled.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KClass;

// The remaining library pieces as the Java pieces name them: engines, registries, flows, continuations,
// view models, transitions and the barcode output.

interface Engine {
}

interface EngineRequest {
}

interface EngineTarget {
}

/** Tag 8 makes the engine's engine. */
final class LazyFactory implements Function0<Object> {
    final byte kind;
    final AbstractEngine owner;

    LazyFactory(byte kind, AbstractEngine owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        // Each call asks the owner again and nothing here caches the result, so whether one engine
        // is shared depends on how the caller holds this factory.
        return owner.createEngine();
    }
}

final class DefaultValues {
}

final class DefaultOptions {
}

final class DefaultRegistry {
}

enum UseCaseKind { PREVIEW }

record UseCaseEntry(UseCaseKind kind) {
}

interface Registry {
    Object get(KClass kClass);
}

interface ServiceBinding {
}

interface SessionEvent {
}

abstract class BaseTask {
}

interface ViewModel {
    void clear();
}

interface TransitionCallback {
    void onStart(ViewTransition transition);

    void onEnd(ViewTransition transition);

    void onCancel();

    void onPause();

    void onResume();
}

interface ViewTransition {
    void addCallback(TransitionCallback callback);

    void removeCallback(TransitionCallback callback);
}

interface BarcodeOutput {
    void emit(Object event);
}

final class BarcodeSink {
    final BarcodeOutput output;

    BarcodeSink(BarcodeOutput output) {
        this.output = output;
    }
}

// Channel flows.

interface SourceFlow {
}

enum OverflowMode { SUSPEND, DROP_OLDEST, DROP_LATEST }

abstract class ChannelFlowBase {
    final CoroutineContext context;
    final int capacity;
    final OverflowMode overflow;

    ChannelFlowBase(CoroutineContext context, int capacity, OverflowMode overflow) {
        this.context = context;
        this.capacity = capacity;
        this.overflow = overflow;
    }

    /**
     * The fields are final, so an implementation must return a new instance to change any setting.
     */
    abstract ChannelFlowBase create(CoroutineContext context, int capacity, OverflowMode overflow);

    abstract SourceFlow unwrap();
}

abstract class FlowOperatorBase extends ChannelFlowBase {
    final SourceFlow flow;

    FlowOperatorBase(int capacity, OverflowMode overflow, SourceFlow flow, CoroutineContext context) {
        // The parameters come in a different order from the super constructor's: capacity,
        // overflow, upstream flow, then context.
        super(context, capacity, overflow);
        this.flow = flow;
    }
}

// A suspended continuation and the lock state that resumes it.

interface CancelSegment {
}

interface ResumeToken {
}

interface ContinuationDelegate {
    void invokeOnCancellation(CancelSegment segment, int index);
}

interface ContinuationResumer {
    CoroutineContext getContext();

    ResumeToken tryResume(Object value, Function3 onCancellation);

    void resume(Object value, Function3 onCancellation);

    void completeResume(Object token);

    void resumeWith(Object result);
}

abstract class SuspendedContinuation {
    final CoroutineContext context;
    final int resumeMode;

    SuspendedContinuation(CoroutineContext context, int resumeMode) {
        this.context = context;
        this.resumeMode = resumeMode;
    }

    abstract void invokeOnCancellation(CancelSegment segment, int index);

    abstract ResumeToken tryResumeWith(Object value, ResumeCallback onCancellation);

    abstract void resumeImpl(Object value, int resumeMode, ResumeCallback onCancellation);

    abstract void completeResume(Object token);

    abstract void resumeWith(Object result);
}

/** The lock whose owner a resumed waiter takes. */
class ContinuationState {
    /**
     * The updater finds the field named owner by reflection, and that field must stay volatile,
     * non-static and of type Object, or class initialization fails.
     */
    static final AtomicReferenceFieldUpdater<ContinuationState, Object> updater =
            AtomicReferenceFieldUpdater.newUpdater(ContinuationState.class, Object.class, "owner");
    volatile Object owner;
}

/**
 * Pairs the lock state with its handle so one object can be passed to the second ResumeCallback
 * constructor.
 */
record SignalMessage(ContinuationState state, ContinuationHandle handle) {
}

/** Run when a resumed waiter is cancelled before it runs: the lock it took is let go. */
final class ResumeCallback implements Function3<Object, Object, Object, Unit> {
    final ContinuationState state;

    ResumeCallback(ContinuationState state, ContinuationHandle handle) {
        this.state = state;
    }

    ResumeCallback(byte kind, SignalMessage message) {
        // Only the state is taken from the message, so both constructors tie the callback to one
        // ContinuationState.
        this.state = message.state();
    }

    @Override
    public Unit invoke(Object cause, Object value, Object context) {
        // The cause, value and context are ignored: owner is cleared with a volatile write
        // whatever it held, so the lock is freed without checking who holds it.
        ContinuationState.updater.set(state, null);
        return Unit.INSTANCE;
    }
}
