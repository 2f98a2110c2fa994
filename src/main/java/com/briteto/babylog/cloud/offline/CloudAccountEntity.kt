/*
 * Pairs an environment and user ID with that user's babies as JSON text.
 */
package com.briteto.babylog.cloud.offline

data class CloudAccountEntity(
    val environment: String,
    val userId: String,
    val babiesJson: String
)
