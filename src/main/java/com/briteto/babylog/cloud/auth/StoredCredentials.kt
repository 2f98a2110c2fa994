/*
 * Holds a user's tokens and expiry, with a random session id by default; toString hides all
 * values.
 */
package com.briteto.babylog.cloud.auth

import java.util.UUID

class StoredCredentials(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val sessionId: String = UUID.randomUUID().toString()
) {
    override fun toString(): String = "StoredCredentials(redacted)"
}
