/*
 * Night span bounds, its minutes, and an unlocated-interruption flag.
 */
package com.briteto.babylog.cloud.records

import java.time.Instant

data class NightSegment(val start: Instant, val end: Instant, val minutes: Int, val unlocatedInterruption: Boolean)
