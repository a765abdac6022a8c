package unnamed

import kotlin.jvm.internal.Ref

internal class DistinctFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val isCollecting = Ref.ObjectRef<Any?>()
        // Each collect gets its own state, seeded with NO_VALUE before any element arrives.
        isCollecting.element = NO_VALUE
        val distinctCollector = DistinctCollector(this@DistinctFlow, isCollecting, collector)
        upstream.collect(distinctCollector)
    }
}
