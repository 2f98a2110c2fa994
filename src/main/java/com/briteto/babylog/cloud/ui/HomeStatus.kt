package com.briteto.babylog.cloud.ui

data class HomeStatus(
    val feed: FeedStatus, val sleep: SleepStatus, val diaper: DiaperStatus,
    val olderUnloaded: Boolean = false,
    val todayIncomplete: Boolean = false,
    val sleepStateUnknown: Boolean = false,
) {
    /**
     * A missing last record is unknown only when older records were not loaded.
     */
    val feedUnknown: Boolean get() = olderUnloaded && feed.last == null
    val lastWakeUnknown: Boolean get() = olderUnloaded && sleep.lastWake == null
    val diaperUnknown: Boolean get() = olderUnloaded && diaper.last == null
}
