/*
 * Turns a per-filter content-type function into an index-based lookup over a fixed filter list.
 */
package com.briteto.babylog.cloud.ui

private class TogetherTimelineContentType(
    private val contentType: (TimelineFilter) -> Any?,
    private val items: List<TimelineFilter>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
