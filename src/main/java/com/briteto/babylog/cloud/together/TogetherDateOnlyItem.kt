/*
 * Pairs a baby id with a cloud event, and toString hides both fields.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudEvent

internal data class TogetherDateOnlyItem(
    val babyId: String,
    val event: CloudEvent,
) {
    override fun toString(): String = "TogetherDateOnlyItem(contents=redacted)"
}
