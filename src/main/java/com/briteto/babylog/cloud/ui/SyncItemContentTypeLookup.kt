/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package com.briteto.babylog.cloud.ui

private class SyncItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
