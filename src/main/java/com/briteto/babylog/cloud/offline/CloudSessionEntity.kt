/*
 * Pairs an environment and user with a session identifier, compared by value.
 */
package com.briteto.babylog.cloud.offline

data class CloudSessionEntity(
    val environment: String,
    val userId: String,
    val sessionId: String
)
