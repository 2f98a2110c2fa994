package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherTimelineAllItem

// Gives every item the same (null) content type.
@Suppress("Function")
private object TogetherTimelineNoKey : (TogetherTimelineAllItem) -> Any? {
    /**
     * The item is ignored, so its subtype never affects the result.
     */
    override fun invoke(item: TogetherTimelineAllItem): Any? {
        return null
    }
}
