/*
 * One cloud event record: owner ids, version, deletion flag, raw JSON.
 */
package com.briteto.babylog.cloud.data

data class CloudEventEntity(
    val userId: String,
    val babyId: String,
    val id: String,
    val version: Long,
    val deleted: Boolean,
    val rawJson: String,
)
