/*
 * Turns a per-filter key function into an index-based key lookup over a fixed filter list.
 */
package com.briteto.babylog.cloud.ui

private class TogetherTimelineItemKey(
    private val key: (TimelineFilter) -> Any?,
    private val items: List<TimelineFilter>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
