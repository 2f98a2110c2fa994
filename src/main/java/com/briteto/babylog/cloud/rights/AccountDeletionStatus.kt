/*
 * Maps each account deletion status to its wire string; decode rejects null or unknown strings
 * with an INVALID_RESPONSE rights failure.
 */
package com.briteto.babylog.cloud.rights

enum class AccountDeletionStatus(val wire: String) {
    REQUESTED("requested"),
    PROCESSING("processing"),
    FAILED("failed"),
    COMPLETED("completed"),
    CANCELLED("cancelled");

    companion object {
        fun decode(value: String?): AccountDeletionStatus =
            entries.singleOrNull { it.wire == value }
                ?: throw RightsException(RightsFailure.INVALID_RESPONSE)
    }
}
