/*
 * Immutable snapshot of today's feeding totals and latest feed times, where optional fields
 * default to unknown, null or zero.
 */
package com.briteto.babylog.cloud.ui

import java.time.Instant

/**
 * Both has-record flags default from the totals, so 0 ml gives false unless the caller passes true
 * explicitly.
 */
data class FeedStatus(
    val last: Instant?,
    val todayBottleMl: Int,
    val todayNursingMinutes: Int,
    val lastKind: HomeFeedingKind = HomeFeedingKind.UNKNOWN,
    val lastMilk: Instant? = null,
    val lastSolid: Instant? = null,
    val todaySolidCount: Int = 0,
    val hasBottleRecord: Boolean = todayBottleMl > 0,
    val hasNursingRecord: Boolean = todayNursingMinutes > 0,
)
