/*
 * Count and latest time for one milk method. A count of zero or less throws
 * IllegalArgumentException.
 */
package com.briteto.babylog.widget

import java.time.Instant

data class MilkMethodWindowStat(
    val count: Int,
    val latestAt: Instant,
) {
    init {
        require(count > 0) { "milk_count_must_be_positive" }
    }
}
