/*
 * Holds the settings for a capture session, with equality, hashing and text built over all seven
 * constructor fields.
 */
package unnamed

import java.util.ArrayList
import java.util.concurrent.Executor

class SessionConfig(
    val sessionType: Int,
    val inputConfiguration: List<*>?,
    val outputConfigurations: ArrayList<*>,
    val executor: Executor,
    val stateCallback: SessionStateCallback,
    val sessionTemplateId: Int,
    val sessionParameters: Map<*, *>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionConfig) return false
        // The lists and the map compare by content. The executor and the stateCallback compare
        // through their own equals.
        return sessionType == other.sessionType &&
            inputConfiguration == other.inputConfiguration &&
            outputConfigurations == other.outputConfigurations &&
            executor == other.executor &&
            stateCallback == other.stateCallback &&
            sessionTemplateId == other.sessionTemplateId &&
            sessionParameters == other.sessionParameters
    }

    /**
     * Combines the fields in declaration order with multiplier 31, and a null inputConfiguration
     * counts as 0. For example, if every field hashes to 0, the result is 0.
     */
    override fun hashCode(): Int {
        var result = sessionType.hashCode()
        result = result * 31 + (inputConfiguration?.hashCode() ?: 0)
        result = result * 31 + outputConfigurations.hashCode()
        result = result * 31 + executor.hashCode()
        result = result * 31 + stateCallback.hashCode()
        result = result * 31 + sessionTemplateId.hashCode()
        result = result * 31 + sessionParameters.hashCode()
        // The color space is always null and contributes 0.
        return result * 31
    }

    override fun toString(): String {
        // The label reads SessionConfigData, and the text always ends with sessionColorSpace=null,
        // which matches the final term in hashCode.
        return "SessionConfigData(sessionType=$sessionType, inputConfiguration=$inputConfiguration, " +
            "outputConfigurations=$outputConfigurations, executor=$executor, stateCallback=$stateCallback, " +
            "sessionTemplateId=$sessionTemplateId, sessionParameters=$sessionParameters, sessionColorSpace=null)"
    }
}
