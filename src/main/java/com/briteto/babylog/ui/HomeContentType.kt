/*
 * Maps a lazy-list index to its item's content type; out-of-range indexes throw.
 */
package com.briteto.babylog.ui

private class HomeContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
