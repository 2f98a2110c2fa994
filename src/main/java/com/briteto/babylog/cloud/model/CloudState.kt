/*
 * Holds one immutable snapshot of cloud data for the baby log: babies and selection, loaded
 * events, loading and error flags, write, offline and verification status, pending offline
 * operations, deleted events and any open sleep. Every field has a default, so CloudState() is an
 * empty starting state.
 */
package com.briteto.babylog.cloud.model

import com.briteto.babylog.cloud.offline.OfflinePendingSummary
import java.time.Instant

/**
 * babiesLoaded and openSleepKnown start false, letting an empty babies list or null openSleep be
 * told apart from data not yet fetched; windowIndex starts at 1 and role at "unknown".
 */
data class CloudState(
    val babies: List<CloudBaby> = emptyList(),
    val selectedBabyId: String? = null,
    val babiesLoaded: Boolean = false,
    val events: List<CloudEvent> = emptyList(),
    val loading: Boolean = false,
    val error: CloudFailure? = null,
    val hasMore: Boolean = false,
    val pending: Boolean = false,
    val canWrite: Boolean = false,
    val windowIndex: Int = 1,
    val offline: Boolean = false,
    val offlineEligible: Boolean = false,
    val role: String = "unknown",
    val pendingOperations: List<OfflinePendingSummary> = emptyList(),
    val deletedEvents: List<CloudEvent> = emptyList(),
    val requiresVerification: Boolean = false,
    val openSleep: CloudEvent? = null,
    val openSleepKnown: Boolean = false,
    val loadedFrom: Instant? = null,
)
