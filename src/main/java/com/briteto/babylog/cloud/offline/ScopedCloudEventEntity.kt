/*
 * Holds one event's raw JSON, keyed by environment, user, baby and id.
 */
package com.briteto.babylog.cloud.offline

data class ScopedCloudEventEntity(
    val environment: String,
    val userId: String,
    val babyId: String,
    val id: String,
    val rawJson: String,
)
