package com.briteto.babylog.cloud.ui

/** Maps a timeline list index to the content type of the group at that position. */
internal class TimelineItemContentType(
    private val contentType: (TimelineGroup) -> Any?,
    private val items: List<TimelineGroup>
) : (Int) -> Any? {
    /**
     * Same index rule as the key mapper; a null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
