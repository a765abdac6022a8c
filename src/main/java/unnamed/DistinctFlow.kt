/*
 * A flow that passes each upstream value through a DistinctCollector. Every collect call gets a
 * fresh lastValue holder that starts at NO_VALUE.
 */
package unnamed

import kotlin.jvm.internal.Ref

internal class DistinctFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val lastValue = Ref.ObjectRef<Any?>()
        lastValue.element = NO_VALUE
        upstream.collect(DistinctCollector(this@DistinctFlow, lastValue, collector))
    }
}
