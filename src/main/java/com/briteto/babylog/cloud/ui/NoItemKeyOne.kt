/*
 * A function object that ignores its argument and always returns null.
 */
package com.briteto.babylog.cloud.ui

private object NoItemKeyOne : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
