/*
 * Bundles a signed-in identity with a validated pair of baby ids and a random per-session token,
 * exposing identity fields through getters.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.data.CloudIdentity
import java.util.UUID

data class TogetherSession(
    val identity: CloudIdentity,
    val babyIds: List<String>,
    val sessionToken: String = UUID.randomUUID().toString(),
) {
    init {
        val canonical = validatedOrderedPair(babyIds)
        // The list must already equal what validatedOrderedPair returns for it, so any other
        // ordering fails instead of being corrected.
        require(babyIds == canonical) { "non_canonical_together_pair" }
        require(sessionToken.isNotBlank()) { "empty_together_session_token" }
    }

    val userId: String get() = identity.userId
    val authGeneration: Long get() = identity.generation
    val sessionId: String get() = identity.sessionId
    /**
     * Indexes 0 and 1 are read after the init block has run.
     */
    val firstBabyId: String = babyIds[0]
    val secondBabyId: String = babyIds[1]

    /**
     * Only the generation is printed; the identity and token are kept out.
     */
    override fun toString(): String =
        "TogetherSession(generation=$authGeneration, session=redacted)"
}
