package com.briteto.babylog.cloud.ui

/** Maps a timeline list index to the key of the group at that position. */
internal class TimelineItemKey(
    private val key: (TimelineGroup) -> Any,
    private val items: List<TimelineGroup>
) : (Int) -> Any {
    /**
     * index must fall within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
