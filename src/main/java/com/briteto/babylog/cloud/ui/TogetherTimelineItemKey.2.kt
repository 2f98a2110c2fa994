package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherTimelineAllItem

@Suppress("Function")
private class TogetherTimelineItemKey(
    private val key: (TogetherTimelineAllItem) -> Any,
    private val items: List<TogetherTimelineAllItem>,
) : (Int) -> Any {
    /**
     * index must be within items; key sees the item, not the index.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
