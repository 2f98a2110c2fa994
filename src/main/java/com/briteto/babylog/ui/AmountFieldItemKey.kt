/*
 * Turns an item key lambda into an index lookup over items.
 */
package com.briteto.babylog.ui

private class AmountFieldItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
