/*
 * Lists the states an offline operation can report; only UNKNOWN blocks discarding by default.
 */
package com.briteto.babylog.cloud.offline

enum class OfflineOperationState { QUEUED, UNKNOWN, CONFLICT, REJECTED }
