/*
 * Records why a baby is isolated, optionally naming the rejected operation.
 */
package com.briteto.babylog.cloud.offline

data class CloudIsolationEntity(
    val environment: String,
    val userId: String,
    val babyId: String,
    val reason: String,
    val rejectedOperationId: String? = null
)
