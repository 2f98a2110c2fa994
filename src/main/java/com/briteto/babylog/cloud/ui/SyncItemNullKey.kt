/*
 * Function that ignores its argument and always returns null.
 */
package com.briteto.babylog.cloud.ui

private object SyncItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
