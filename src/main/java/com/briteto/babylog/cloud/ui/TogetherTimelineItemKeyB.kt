/*
 * An index-based key lookup for timeline groups that reads items[i] at call time.
 */
package com.briteto.babylog.cloud.ui

private class TogetherTimelineItemKeyB(
    private val key: (TimelineGroup) -> Any?,
    private val items: List<TimelineGroup>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
