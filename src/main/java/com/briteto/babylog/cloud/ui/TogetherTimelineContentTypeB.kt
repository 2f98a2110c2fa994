package com.briteto.babylog.cloud.ui

private class TogetherTimelineContentTypeB(
    private val contentType: (TimelineSection) -> Any?,
    private val items: List<TimelineSection>,
) : (Int) -> Any? {
    /**
     * Maps a list index to its section's content type; an index outside items throws.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
