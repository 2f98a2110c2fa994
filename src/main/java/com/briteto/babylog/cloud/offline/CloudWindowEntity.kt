/*
 * Holds a baby's window state for an environment and user, with a nullable cursor, next and upper
 * JSON, a more flag, an index, a role and an optional epoch.
 */
package com.briteto.babylog.cloud.offline

data class CloudWindowEntity(
    val environment: String,
    val userId: String,
    val babyId: String,
    val cursor: String?,
    val nextJson: String?,
    val upperJson: String?,
    val hasMore: Boolean,
    val windowIndex: Int,
    val role: String,
    val offlineEligible: Boolean,
    val epoch: Long?
)
