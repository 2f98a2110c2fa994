/*
 * Carries one page of cloud events, a truncation flag and an optional total count that defaults to
 * null.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent

internal data class GrowthHistoryPage(
    val events: List<CloudEvent>,
    val truncated: Boolean,
    val totalCount: Long? = null
)
