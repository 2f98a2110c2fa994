/*
 * Adapts a per-item content-type function into an index lookup over a fixed list by passing it the
 * item at each index.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherTimelineAllItem

@Suppress("Function")
private class TogetherTimelineItemContentType(
    private val contentType: (TogetherTimelineAllItem) -> Any?,
    private val items: List<TogetherTimelineAllItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list's bounds throws here.
        return contentType(items[index])
    }
}
