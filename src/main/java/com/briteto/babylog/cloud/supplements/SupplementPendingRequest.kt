/*
 * Holds a pending supplement request with an optional reminder; requestId throws when request_id
 * is absent, and toString hides the contents.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.text
import kotlinx.serialization.json.JsonObject

data class SupplementPendingRequest(
    val request: JsonObject,
    val reminder: SupplementReminderIntent?,
    val defaultAdjustment: Boolean = false,
) {
    val requestId: String get() = requireNotNull(request.text("request_id"))
    override fun toString(): String = "SupplementPendingRequest(contents=redacted)"
}
