/*
 * Holds a live session's tokens plus a generation number. toString hides the tokens, and stored()
 * drops the generation for persistence.
 */
package com.briteto.babylog.cloud.auth

import java.util.UUID

class SessionCredentials(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val generation: Long,
    val sessionId: String = UUID.randomUUID().toString(),
) {
    override fun toString(): String = "SessionCredentials(generation=$generation, credentials=redacted)"
    fun stored() = StoredCredentials(userId, accessToken, refreshToken, expiresAt, sessionId)
}
