package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.canonicalId

/** Identifies the user and baby that food data belongs to. */
data class FoodScope(
    val identity: CloudIdentity,
    val babyId: String,
    val selectionVersion: Long,
) {
    init {
        // babyId must already be canonical. Any other form throws rather than being normalised.
        require(babyId.canonicalId() == babyId)
        // Validates the user id; the result itself is not needed.
        identity.userId.canonicalId()
    }
}
