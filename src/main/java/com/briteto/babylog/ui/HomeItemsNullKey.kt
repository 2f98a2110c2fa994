/*
 * Key function that returns null for every item, so Compose keys items by position.
 */
package com.briteto.babylog.ui

private object HomeItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
