/*
 * Adapts an item-based content-type lambda to an index-based one by looking up items[index].
 */
package com.briteto.babylog.ui

private class AmountFieldItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
