/*
 * One timeline entry: point events carry only start, while sleeps carry a day-clipped end plus
 * ongoing and clipping flags.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Instant

internal data class DayTimelineItem(
    val event: CloudEvent,
    val start: Instant,
    val end: Instant? = null,
    val ongoing: Boolean = false,
    val clippedStart: Boolean = false,
    val clippedEnd: Boolean = false
)
