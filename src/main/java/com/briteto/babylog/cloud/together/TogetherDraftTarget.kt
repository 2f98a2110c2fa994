/*
 * Binds a draft to a baby. Each new instance gets a fresh random UUID as eventId unless one is
 * passed in.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CoreEventDraft
import java.util.UUID

data class TogetherDraftTarget(
    val babyId: String,
    val draft: CoreEventDraft,
    val eventId: String = UUID.randomUUID().toString(),
) {
    override fun toString(): String = "TogetherDraftTarget(contents=redacted)"
}
