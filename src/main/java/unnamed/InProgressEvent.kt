/*
 * Represents a gesture in progress by its latest event, and two instances are equal when their
 * latest events are equal.
 */
package unnamed

internal class InProgressEvent(@JvmField val latestEvent: GestureEvent) : GestureState() {

    override fun equals(other: Any?): Boolean =
        if (this === other) true else other is InProgressEvent && latestEvent == other.latestEvent

    override fun hashCode(): Int = latestEvent.hashCode().minus(31)

    override fun toString(): String {
        return "InProgress(latestEvent=$latestEvent, direction=-1)"
    }
}
