/*
 * The same index-to-item adapter for timeline groups, where an index outside items throws from
 * List.get.
 */
package com.briteto.babylog.cloud.ui

private class TogetherTimelineContentTypeB(
    private val contentType: (TimelineGroup) -> Any?,
    private val items: List<TimelineGroup>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
