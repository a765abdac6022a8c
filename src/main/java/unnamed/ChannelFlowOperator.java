/*
 * Flow operator that keeps its source flow and can rebuild itself with a new capacity, overflow
 * mode and context.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class ChannelFlowOperator extends FlowOperatorBase {
    public ChannelFlowOperator(int capacity, OverflowMode overflow, SourceFlow flow, CoroutineContext context) {
        super(capacity, overflow, flow, context);
    }

    @Override
    public final ChannelFlowBase create(CoroutineContext context, int capacity, OverflowMode overflow) {
        // The same source flow is passed on, so only buffering and context differ in the new
        // operator.
        return new ChannelFlowOperator(capacity, overflow, this.flow, context);
    }

    @Override
    public final SourceFlow unwrap() {
        return this.flow;
    }
}
