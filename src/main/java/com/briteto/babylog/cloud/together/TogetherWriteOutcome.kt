/*
 * Describes how a shared write ended: confirmed with the resulting events, a version conflict
 * carrying the latest event, an ended session, or a failure with retry and absence flags.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudEvent

sealed interface TogetherWriteOutcome {
    data class Confirmed(
        val events: List<CloudEvent>,
        val refreshPendingNotice: Boolean = false,
        val notice: String? = null,
    ) : TogetherWriteOutcome {
        /**
         * Prints the event count and refresh flag, leaving out the events and notice.
         */
        override fun toString(): String =
            "Confirmed(count=${events.size}, refreshPendingNotice=$refreshPendingNotice)"
    }

    data class Conflict(
        val latest: CloudEvent,
        val message: String,
    ) : TogetherWriteOutcome {
        /**
         * Only the conflicting event's version is printed; the message and event stay hidden.
         */
        override fun toString(): String = "Conflict(version=${latest.version}, contents=redacted)"
    }

    data object SessionEnded : TogetherWriteOutcome

    data class Failed(
        val message: String,
        val retryableSameIds: Boolean,
        val confirmedAbsent: Boolean = false,
        val writeAttempted: Boolean = false,
    ) : TogetherWriteOutcome
}
