/*
 * Records a closing reason with an optional error code and exception, stamped on construction;
 * equality and hashing include that timestamp.
 */
package unnamed

import android.os.SystemClock

class ClosingInfo(
    val reason: ClosingReason,
    val errorCode: ErrorCode? = null,
    exception: Exception? = null
) {
    /**
     * Nanoseconds of elapsed realtime, taken once per instance; because equals compares it, two
     * infos built from identical arguments at different moments are unequal.
     */
    val timestamp = SystemClock.elapsedRealtimeNanos()
    val exception: Throwable? = exception

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is ClosingInfo -> false
            reason != other.reason -> false
            timestamp != other.timestamp -> false
            errorCode != other.errorCode -> false
            exception != other.exception -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = reason.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (errorCode?.hashCode() ?: 0)
        result = 31 * result + (exception?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Prints the timestamp through TimeFormatting rather than as raw nanoseconds.
        return "ClosingInfo(reason=$reason, closingTimestamp=${TimeFormatting.formatNanos(timestamp)}, errorCode=$errorCode, exception=$exception)"
    }
}
